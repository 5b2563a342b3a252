/*
 * Turns data/menu.txt into two binary files: node and item lines become the main menu's tables in
 * /main.mnu, and photo and figure lines become the gallery's tables in /GLRY. Each item line
 * belongs to the node line before it and each figure line to the photo line before it, so an item
 * needs an earlier node and a figure an earlier photo. Every table goes through writeTable's
 * count-prefixed layout of big-endian ints.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Part of MakeData: the main menu's graph (/main.mnu) and the gallery's photos (/GLRY) from data/menu.txt
public class MenuData
{
    static void make() throws IOException
    {
        List<int[]> links = new ArrayList<>();
        List<List<int[]>> items = new ArrayList<>();
        List<int[]> photos = new ArrayList<>();
        List<List<int[]>> figures = new ArrayList<>();
        for (String line : MakeData.lines("menu.txt"))
        {
            String[] t = line.trim().split("\\s+");
            int[] n = new int[t.length - 1];
            for (int i = 1; i < t.length; i++)
                n[i - 1] = t[0].equals("photo") && i > 2 || t[0].equals("figure") && i == 1 ? sheet(t[i]) : Integer.parseInt(t[i]);
            if (t[0].equals("node"))
            {
                // Nodes must be numbered 0, 1, 2 in file order, since a node's number is its row
                // in the links table. The back field packs two values: back node 3 with back index
                // 2 gives 3 | 2 << 16 = 131075.
                if (n[0] != links.size())
                    throw new IOException("menu.txt: node " + n[0] + " out of order");
                // {title, -, start, flags, back node | back index << 16}
                links.add(new int[] { n[1], 0, n[2], n[3], n[4] | n[5] << 16 });
                items.add(new ArrayList<>());
            }
            else if (t[0].equals("item"))
                items.get(items.size() - 1).add(n);
            else if (t[0].equals("photo"))
            {
                photos.add(n);
                figures.add(new ArrayList<>());
            }
            else if (t[0].equals("figure"))
            {
                // {sheet, animation, frame, waypoint + 1 (the map's stop), facing, layer}
                figures.get(figures.size() - 1).add(n);
            }
            else
                throw new IOException("menu.txt: unknown line " + line);
        }
        ByteArrayOutputStream mnu = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(mnu);
        writeTable(out, links);
        // Writes the items as two jagged tables of the same shape, first every item's first value,
        // then every item's second, so every item line needs at least two numbers.
        for (int column = 0; column < 2; column++)
        {
            out.writeInt(items.size());
            for (List<int[]> node : items)
            {
                out.writeInt(node.size());
                for (int[] item : node)
                    out.writeInt(item[column]);
            }
        }
        MakeData.write("main.mnu", mnu.toByteArray());

        ByteArrayOutputStream glry = new ByteArrayOutputStream();
        out = new DataOutputStream(glry);
        // The first gallery table holds each photo's sheet indexes, dropping its two leading ints;
        // its row count also tells a reader how many figure tables follow, as those carry no count
        // of their own.
        List<int[]> sheets = new ArrayList<>();
        for (int[] photo : photos)
            sheets.add(Arrays.copyOfRange(photo, 2, photo.length));
        writeTable(out, sheets);
        for (List<int[]> photo : figures)
            writeTable(out, photo);
        // Last come the photos' first and second values, as two count-prefixed int lists.
        for (int column = 0; column < 2; column++)
        {
            out.writeInt(photos.size());
            for (int[] photo : photos)
                out.writeInt(photo[column]);
        }
        MakeData.write("GLRY", glry.toByteArray());
    }

    static int sheet(String name) throws IOException
    {
        // a photo names the world sheets (Sprite.images) by their names
        if (!WorldData.SHEETS.contains(name))
            throw new IOException("menu.txt: no world sheet " + name);
        // The contains check comes first, so indexOf never returns -1 here; an unknown name stops
        // the build instead.
        return WorldData.SHEETS.indexOf(name);
    }

    // ByteUtil.readJaggedArray: a count, then each row as a count and its ints
    static void writeTable(DataOutputStream out, List<int[]> rows) throws IOException
    {
        // An empty row is written as its zero count alone.
        out.writeInt(rows.size());
        for (int[] row : rows)
        {
            out.writeInt(row.length);
            for (int value : row)
                out.writeInt(value);
        }
    }
}
