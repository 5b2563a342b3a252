import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Makes the game's binary resources (src/main/resources) from the readable sources in data/.
 * Run from the project folder: javac -d target/tools tools/*.java && java -cp target/tools MakeData
 */
public class MakeData
{
    static final File DATA = new File("data");
    static final File OUT = new File("src/main/resources");
    // Strings from this id on go into the deferred part (/FLANG_<lang>s)
    static final int FIRST_DEFERRED = 88;
    static final String[] FONTS = { "FON0", "FON1", "FON2", "FON3", "FON4" };

    public static void main(String[] args) throws Exception
    {
        OUT.mkdirs();
        strings();
        // A TreeMap, so pack writes its table and its data in the same name order.
        Map<String, byte[]> pngs = new TreeMap<>();
        ByteArrayOutputStream imgz = new ByteArrayOutputStream();
        List<String> geometryNames = new ArrayList<>();
        List<Integer> geometryOffsets = new ArrayList<>();
        sheets(pngs, imgz, geometryNames, geometryOffsets);
        fonts(pngs);
        // Runs after sheets and fonts, because both fill pngs.
        write("res.dat", pack(pngs));
        write("IMGZ", imgzFile(imgz.toByteArray(), geometryNames, geometryOffsets));
        music();
        MenuData.make();
        MinigameData.make();
        WorldData.make();
    }

    // Lines of the data files whose names start with the given one (strings.txt, strings-menu.txt, ...),
    // without comments ('#' at the start) and blank lines
    static List<String> lines(String name) throws IOException
    {
        List<String> result = new ArrayList<>();
        String prefix = name.substring(0, name.indexOf('.'));
        String[] files = DATA.list();
        // Sorted, so the order of the files is fixed and a later file's line replaces an earlier
        // one with the same id.
        java.util.Arrays.sort(files);
        for (String file : files)
        {
            if (!file.startsWith(prefix))
                continue;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(DATA, file)), "UTF-8")))
            {
                for (String line = in.readLine(); line != null; line = in.readLine())
                {
                    // Only a '#' in the first column marks a comment; an indented one is kept as
                    // data.
                    if (!line.trim().isEmpty() && !line.startsWith("#"))
                        result.add(line);
                }
            }
        }
        return result;
    }

    static void write(String name, byte[] data) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name)))
        {
            out.write(data);
        }
    }

    // data/strings.txt: "id<TAB>English<TAB>Spanish<TAB>Portuguese", \n for a new line; a missing text is the English one
    static void strings() throws IOException
    {
        List<TreeMap<Integer, String>> langs = new ArrayList<>();
        for (int lang = 0; lang < 3; lang++)
            langs.add(new TreeMap<>());
        for (String line : lines("strings.txt"))
        {
            String[] cols = line.split("\t");
            for (int lang = 0; lang < 3; lang++)
            {
                // An empty or missing column takes the English text, so every line needs at least
                // the id and the English column.
                String text = cols.length > lang + 1 && !cols[lang + 1].isEmpty() ? cols[lang + 1] : cols[1];
                // A repeated id keeps the last text read.
                langs.get(lang).put(Integer.parseInt(cols[0].trim()), text.replace("\\n", "\n"));
            }
        }
        for (int lang = 0; lang < 3; lang++)
        {
            TreeMap<Integer, String> texts = langs.get(lang);
            // At least FIRST_DEFERRED, so the deferred count is never negative. Ids without a text
            // are written as empty strings. There must be at least one string, or lastKey throws.
            int count = Math.max(texts.lastKey() + 1, FIRST_DEFERRED);
            ByteArrayOutputStream first = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(first);
            // The first part has no offsets, so its strings can only be read in order.
            out.writeShort(FIRST_DEFERRED);
            for (int id = 0; id < FIRST_DEFERRED; id++)
                writeString(out, texts.getOrDefault(id, ""));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream bodyOut = new DataOutputStream(body);
            ByteArrayOutputStream deferred = new ByteArrayOutputStream();
            out = new DataOutputStream(deferred);
            out.writeShort(count - FIRST_DEFERRED);
            // The offsets count from the start of the file: a 2-byte count plus a 2-byte offset
            // per string. With count 90 the header is 2 + 2 * 2 = 6, so string 88 sits at 6 and
            // string 89 at 6 + 2 + its length. Offsets are 16-bit, so the file has to stay under
            // 65536 bytes.
            int header = 2 + 2 * (count - FIRST_DEFERRED);
            for (int id = FIRST_DEFERRED; id < count; id++)
            {
                out.writeShort(header + body.size());
                writeString(bodyOut, texts.getOrDefault(id, ""));
            }
            out.write(body.toByteArray());
            write("FLANG_" + lang + "f", first.toByteArray());
            write("FLANG_" + lang + "s", deferred.toByteArray());
        }
    }

    static void writeString(DataOutputStream out, String text) throws IOException
    {
        // Latin-1 is the same set the fonts draw. A character outside it is written as '?'.
        byte[] bytes = text.getBytes("ISO-8859-1");
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /*
     * data/sheets.txt: the images and the geometry of the sprite sheets.
     *   image NAME W H RRGGBB          a plain placeholder image
     *   sheet NAME W H RRGGBB          a placeholder image with geometry in /IMGZ; then
     *   piece X Y W H [OX OY]          the next piece (0, 1, ...): its place in the image and its offset
     *   anim LENGTH [loop]             the next animation (length in ms); then
     *   frame P X Y [P X Y ...]        a frame: the pieces drawn and where
     */
    static void sheets(Map<String, byte[]> pngs, ByteArrayOutputStream imgz, List<String> names, List<Integer> offsets) throws IOException
    {
        List<String[]> sheet = null;
        for (String line : lines("sheets.txt"))
        {
            String[] t = line.trim().split("\\s+");
            // An image or sheet line ends the sheet before it. The piece, anim and frame lines
            // after it must follow a sheet line, since sheet is null otherwise.
            if (t[0].equals("image") || t[0].equals("sheet"))
            {
                if (sheet != null)
                    geometry(sheet, pngs, imgz, names, offsets);
                sheet = null;
                if (t[0].equals("sheet"))
                    (sheet = new ArrayList<>()).add(t);
                else
                    pngs.put(t[1], png(placeholder(t, null)));
            }
            else
            {
                sheet.add(t);
            }
        }
        // The last sheet has no line after it to end it.
        if (sheet != null)
            geometry(sheet, pngs, imgz, names, offsets);
    }

    static BufferedImage placeholder(String[] t, List<int[]> pieces)
    {
        BufferedImage image = new BufferedImage(Integer.parseInt(t[2]), Integer.parseInt(t[3]), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color colour = new Color(Integer.parseInt(t[4], 16));
        g.setColor(colour);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(colour.darker());
        if (pieces != null)
        {
            for (int[] p : pieces)
                g.drawRect(p[0], p[1], p[2] - 1, p[3] - 1);
        }
        g.dispose();
        return image;
    }

    static void geometry(List<String[]> sheet, Map<String, byte[]> pngs, ByteArrayOutputStream imgz, List<String> names, List<Integer> offsets) throws IOException
    {
        List<int[]> pieces = new ArrayList<>();
        List<List<int[]>> anims = new ArrayList<>();
        List<int[]> animHeads = new ArrayList<>();
        // Skips the sheet line itself, which gives the name, size and colour.
        for (String[] t : sheet.subList(1, sheet.size()))
        {
            if (t[0].equals("piece"))
            {
                // Both offsets are 0 when left out.
                pieces.add(new int[] { num(t, 1), num(t, 2), num(t, 3), num(t, 4), t.length > 5 ? num(t, 5) : 0, t.length > 6 ? num(t, 6) : 0 });
            }
            else if (t[0].equals("anim"))
            {
                // 2 is the loop flag, which is ORed into the animation's flags below.
                animHeads.add(new int[] { num(t, 1), t.length > 2 && t[2].equals("loop") ? 2 : 0 });
                anims.add(new ArrayList<>());
            }
            else if (t[0].equals("frame"))
            {
                int[] parts = new int[t.length - 1];
                for (int i = 1; i < t.length; i++)
                    parts[i - 1] = num(t, i);
                // A frame has to come after an anim line of its sheet.
                anims.get(anims.size() - 1).add(parts);
            }
            else
            {
                throw new IOException("sheets.txt: unknown line " + String.join(" ", t));
            }
        }
        String name = sheet.get(0)[1];
        pngs.put(name, png(placeholder(sheet.get(0), pieces)));
        names.add(name);
        // The offset counts from the start of the geometry body; imgzFile adds its header.
        offsets.add(imgz.size());
        DataOutputStream out = new DataOutputStream(imgz);
        // format flags: 1 values as shorts, 4 piece offsets present
        out.writeByte(5);
        // The count is a byte, so at most 255 pieces.
        out.writeByte(pieces.size());
        // Written column by column: every piece's x, then every y, and so on.
        for (int column = 0; column < 6; column++)
        {
            for (int[] p : pieces)
                out.writeShort(p[column]);
        }
        out.writeByte(0); // no primitive shapes
        out.writeByte(anims.size());
        for (int a = 0; a < anims.size(); a++)
        {
            List<int[]> frames = anims.get(a);
            int parts = 0;
            for (int[] f : frames)
                parts = Math.max(parts, f.length / 3);
            out.writeByte(1 | animHeads.get(a)[1]); // 1: positions as shorts
            out.writeShort(animHeads.get(a)[0]);
            out.writeByte(parts);
            out.writeByte(frames.size());
            for (int[] f : frames)
            {
                for (int part = 0; part < parts; part++)
                {
                    // a frame with fewer parts repeats its last one
                    int i = Math.min(part, f.length / 3 - 1) * 3;
                    out.writeByte(f[i]);
                    out.writeShort(f[i + 1]);
                    out.writeShort(f[i + 2]);
                }
            }
        }
    }

    static int num(String[] t, int i)
    {
        return Integer.parseInt(t[i]);
    }

    // /IMGZ: count, then each sheet's name and the offset of its geometry from the file's start
    static byte[] imgzFile(byte[] body, List<String> names, List<Integer> offsets) throws IOException
    {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // Each entry is 6 bytes: 4 for the name and 2 for the offset. Sheet names must be four
        // letters, because writeBytes writes one byte per char.
        int header = 1 + 6 * names.size();
        out.writeByte(names.size());
        for (int i = 0; i < names.size(); i++)
        {
            out.writeBytes(names.get(i));
            out.writeShort(header + offsets.get(i));
        }
        out.write(body);
        return file.toByteArray();
    }

    // /res.dat: count, then each file's four-letter name, size and offset, then the files
    static byte[] pack(Map<String, byte[]> files) throws IOException
    {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pack);
        out.writeByte(files.size());
        // Each entry is 12 bytes: a four-letter name, the size and the offset. With 2 files the
        // first one starts at 1 + 24 = 25.
        int offset = 1 + 12 * files.size();
        for (Map.Entry<String, byte[]> file : files.entrySet())
        {
            out.writeBytes(file.getKey());
            out.writeInt(file.getValue().length);
            out.writeInt(offset);
            offset += file.getValue().length;
        }
        for (byte[] data : files.values())
            out.write(data);
        return pack.toByteArray();
    }

    static byte[] png(BufferedImage image) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /*
     * The font sheets FON0..FON4 and /FON0.fnt../FON4.fnt: every character the strings and the
     * code's texts use, drawn from the JDK's sans-serif font. Each .fnt is a count, then per glyph
     * the character and its x, y, width and height in the sheet; '*' gives the line height.
     */
    static void fonts(Map<String, byte[]> pngs) throws IOException
    {
        // size, style and colour of each font; every glyph has a black outline, so it reads on any background
        int[][] looks = { { 14, Font.BOLD, 0xffffff }, { 13, Font.BOLD, 0xffffff }, { 12, Font.BOLD, 0xfff0a0 }, { 14, Font.BOLD, 0xffffff }, { 11, Font.BOLD, 0xffffff } };
        StringBuilder chars = new StringBuilder();
        for (char c = 32; c < 127; c++)
            chars.append(c);
        for (char c = 0xa1; c <= 0xff; c++)
            chars.append(c);
        for (int type = 0; type < FONTS.length; type++)
        {
            Font font = new Font(Font.SANS_SERIF, looks[type][1], looks[type][0]);
            FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
            // The extra 2 pixels leave room for the outline on each side; the same applies to the
            // width below.
            int height = metrics.getHeight() + 2;
            int width = 0;
            int x = 0;
            int y = 0;
            int[][] places = new int[chars.length()][];
            for (int i = 0; i < chars.length(); i++)
            {
                int w = metrics.charWidth(chars.charAt(i)) + 2;
                // Wrapping at 250 keeps x within a byte, since fnt.write keeps only the low 8
                // bits. y must also stay below 256.
                if (x + w > 250)
                {
                    x = 0;
                    y += height;
                }
                places[i] = new int[] { x, y, w };
                x += w;
                width = Math.max(width, x);
            }
            BufferedImage sheet = new BufferedImage(width, y + height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            // With antialiasing off the glyphs have hard edges, so no half-covered pixels blend
            // with the outline.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            ByteArrayOutputStream fnt = new ByteArrayOutputStream();
            // There are 95 + 95 = 190 characters, which fits the one-byte count.
            fnt.write(chars.length());
            for (int i = 0; i < chars.length(); i++)
            {
                int[] p = places[i];
                String glyph = String.valueOf(chars.charAt(i));
                g.setColor(Color.BLACK);
                // Nine black copies shifted 0..2 pixels, with the colour drawn on top at 1,1,
                // leave a one-pixel outline all round.
                for (int dx = 0; dx < 3; dx++)
                {
                    for (int dy = 0; dy < 3; dy++)
                        g.drawString(glyph, p[0] + dx, p[1] + metrics.getAscent() + dy);
                }
                g.setColor(new Color(looks[type][2]));
                g.drawString(glyph, p[0] + 1, p[1] + metrics.getAscent() + 1);
                fnt.write(chars.charAt(i));
                fnt.write(p[0]);
                fnt.write(p[1]);
                fnt.write(p[2]);
                fnt.write(height);
            }
            g.dispose();
            pngs.put(FONTS[type], png(sheet));
            write(FONTS[type] + ".fnt", fnt.toByteArray());
        }
    }

    // data/music.txt: the names of the tracks; each gets a silent MIDI file
    static void music() throws IOException
    {
        // A format-0 MIDI file with one track at 96 ticks per quarter note. The track holds only
        // the end-of-track event.
        byte[] silent = {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xff, 0x2f, 0 };
        for (String line : lines("music.txt"))
            write(line.trim() + ".mid", silent);
    }
}
