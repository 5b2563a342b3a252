/*
 * Builds /MAPM from data/minigame.txt: each line starting "map " opens a map, and the lines after
 * it are that map's rows. make gathers the rows, encodes each map with map, and writes a table of
 * offsets followed by the encoded maps in order. map checks each row's six equal sections, joins
 * them into one wide grid, writes its size and its tiles column by column, and collects actors in
 * a separate buffer that goes after the tiles.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Part of MakeData: the minigame's maps /MAPM from data/minigame.txt (its comment gives the format)
public class MinigameData
{
    /**
     * A cell's tile number is its index here; actor cells are stored as tile 0.
     */
    static final String TILES = ".#=3456789";
    // actor letters by spawn type (index = type)
    static final String ACTORS = "-orhH_-P-ebf";

    static void make() throws IOException
    {
        List<List<String>> maps = new ArrayList<>();
        for (String line : MakeData.lines("minigame.txt"))
        {
            // A row line before any "map " line throws, as there is no map yet to add it to.
            if (line.startsWith("map "))
                maps.add(new ArrayList<>());
            else
                maps.get(maps.size() - 1).add(line.trim());
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // each map's offset counts from the end of its own entry in this table
        int offset = 4 * maps.size();
        List<byte[]> bodies = new ArrayList<>();
        for (int i = 0; i < maps.size(); i++)
        {
            bodies.add(map(maps.get(i)));
            // Example: two maps of 10 and 20 bytes give an 8-byte table; map 0 starts at 8 and its
            // entry ends at 4, so 4 is written; map 1 starts at 18 and its entry ends at 8, so 10
            // is written.
            out.writeInt(offset - 4 * (i + 1));
            offset += bodies.get(i).length;
        }
        for (byte[] body : bodies)
            out.write(body);
        MakeData.write("MAPM", file.toByteArray());
    }

    // columns, rows, the tiles section by section (column by column, top to bottom), then the actors
    static byte[] map(List<String> rows) throws IOException
    {
        String[] grid = new String[rows.size()];
        // The width comes from the first row: in "|abc|def|..." the second bar is at index 4,
        // giving 3. Every section of every row must match it, and a map needs at least one row.
        int sectionWidth = rows.get(0).indexOf('|', 1) - 1;
        for (int r = 0; r < grid.length; r++)
        {
            String row = rows.get(r);
            String[] sections = row.substring(1, row.length() - 1).split("\\|");
            if (sections.length != 6 || !row.startsWith("|") || !row.endsWith("|"))
                throw new IOException("minigame.txt: a row needs six sections: " + rows.get(r));
            for (String section : sections)
            {
                if (section.length() != sectionWidth)
                    throw new IOException("minigame.txt: sections of unequal width: " + rows.get(r));
            }
            // Joining the six sections gives each grid row 6 * sectionWidth cells.
            grid[r] = String.join("", sections);
        }
        int columns = grid[0].length();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(columns);
        out.writeShort(grid.length);
        ByteArrayOutputStream actors = new ByteArrayOutputStream();
        DataOutputStream actorsOut = new DataOutputStream(actors);
        int count = 0;
        for (int c = 0; c < columns; c++)
        {
            for (int r = 0; r < grid.length; r++)
            {
                char cell = grid[r].charAt(c);
                int tile = TILES.indexOf(cell);
                // indexOf gives the first match, so a '-' cell yields 0, which is no actor; being
                // no tile either, it is rejected.
                int type = ACTORS.indexOf(cell);
                if (tile < 0 && type < 1)
                    throw new IOException("minigame.txt: unknown cell '" + cell + "'");
                out.writeByte(Math.max(tile, 0));
                if (type > 0)
                {
                    // Each actor takes four bytes: its type, its column as a short and its row as
                    // a byte.
                    actorsOut.writeByte(type);
                    actorsOut.writeShort(c);
                    actorsOut.writeByte(r);
                    count++;
                }
            }
        }
        // The actor count is a single byte, so only its low eight bits are kept.
        out.writeByte(count);
        out.write(actors.toByteArray());
        return body.toByteArray();
    }
}
