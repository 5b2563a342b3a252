/*
 * Builds the adventure's map and script files from two text files. map reads room, stop and object
 * lines into separate buffers, counting each kind, and assembles them after a MAPZ size header.
 * scripts groups if and do lines under tracks and tracks under script ids, then writes a header of
 * track counts and offsets before the encoded tracks. Both split lines through words and turn each
 * word into a number through value.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of MakeData: the adventure's map (/MAPZ) from data/world-map.txt and its scripts (/SKME)
 * from data/world-scripts.txt. Both files say their format at their top.
 */
public class WorldData
{
    // the world's sheets in Sprite.images order: an object's type is sheet * 15 + animation ("KITC:2")
    static final List<String> SHEETS = Arrays.asList("KITC", "DOOR", "LIVG", "DOR2", "BEDR", "CHSS", "BLOO", "COCO", "GUI0", "OBJS", "HSCH");
    // words the scripts may use instead of the numbers of conditions and actions
    static final Map<String, Integer> WORDS = new HashMap<>();
    static
    {
        // The string alternates word and number and the loop stores each pair, so a word appearing
        // twice would keep its later number; different words may share a number, such as var and
        // clock.
        String[] words = ("or 0 never 1 always 2 var 4 timer 5 clock 4 script 7 meter 8 flag 9 object 10 finished 11 step 12 panel 13 countdown 15"
            + " idle 16 visible 17 bit 18 right 19 keep 1 next 2 set 3 load 5 add 6 sub 7 skip 9 rate 10 panels 11 sheet 12 mark 13 world 14"
            + " layers 15 range 22 drain 25 hide 28 save 29 pose 101 posed 102 say 103 walk 105 arrive 106 music 107 place 108 layer 109"
            + " select 110 goto 111 camera 21 camera-still 112 let 113 wait 114 face 118 contacts 120 show 123 minigame 125 vibrate 127 help 128 helped 129"
            + " < 0 == 1 > 2 != 3").split(" ");
        for (int i = 0; i < words.length; i += 2)
            WORDS.put(words[i], Integer.parseInt(words[i + 1]));
    }

    static void make() throws IOException
    {
        MakeData.write("MAPZ", map());
        MakeData.write("SKME", scripts());
    }

    /**
     * Looks the word up in WORDS first, then reads "sheet:animation" as sheet index * 15 +
     * animation, so "LIVG:3" is 2 * 15 + 3 = 33; otherwise Integer.decode is used, which also
     * takes a sign and a 0x hex prefix.
     */
    static int value(String word)
    {
        if (WORDS.containsKey(word))
            return WORDS.get(word);
        if (word.contains(":"))
            return SHEETS.indexOf(word.substring(0, word.indexOf(':'))) * 15 + Integer.parseInt(word.substring(word.indexOf(':') + 1));
        return Integer.decode(word);
    }

    // the words of a line before its comment ('#' after the words)
    static String[] words(String line)
    {
        // Only a '#' after a space starts a comment, so "object 1 5 10 20 #lamp" gives five words.
        int comment = line.indexOf(" #");
        return (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
    }

    static byte[] map() throws IOException
    {
        ByteArrayOutputStream rooms = new ByteArrayOutputStream(), stops = new ByteArrayOutputStream();
        List<ByteArrayOutputStream> layers = Arrays.asList(new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream());
        // counts[0] counts rooms, counts[1] stops, and counts[2] to counts[4] the objects on
        // layers 1 to 3.
        int[] counts = new int[5];
        byte[] size = null;
        for (String line : MakeData.lines("world-map.txt"))
        {
            String[] t = words(line);
            DataOutputStream out;
            switch (t[0])
            {
            case "size":
                // The header is the four letters MAPZ and four values of one byte each; a later
                // size line replaces an earlier one.
                size = new byte[] { 'M', 'A', 'P', 'Z', (byte)value(t[1]), (byte)value(t[2]), (byte)value(t[3]), (byte)value(t[4]) };
                break;
            case "room":
                out = new DataOutputStream(rooms);
                // A room is one byte and four shorts, nine bytes.
                out.writeByte(value(t[1]));
                for (int i = 2; i < 6; i++)
                    out.writeShort(value(t[i]));
                counts[0]++;
                break;
            case "stop":
                out = new DataOutputStream(stops);
                // A stop is six bytes: its first value less one, two shorts and a zero byte.
                out.writeByte(value(t[1]) - 1);
                out.writeShort(value(t[2]));
                out.writeShort(value(t[3]));
                out.writeByte(0);
                counts[1]++;
                break;
            case "object":
                int layer = value(t[1]);
                // Layers are numbered 1 to 3 in the file; any other number fails on layers.get.
                out = new DataOutputStream(layers.get(layer - 1));
                out.writeByte(value(t[2]));
                out.writeShort(value(t[3]));
                out.writeShort(value(t[4]));
                // Example: "object 2 KITC:2 40 60 1 3" writes byte 2, shorts 40 and 60, the extra
                // count 2, then bytes 1 and 3.
                out.writeByte(t.length - 5);
                for (int i = 5; i < t.length; i++)
                    out.writeByte(value(t[i]));
                counts[1 + layer]++;
                break;
            default:
                throw new IOException("world-map.txt: unknown line " + line);
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // A map file needs a size line, as size is null otherwise. Each count goes out through
        // write(int) as one byte, so only its low eight bits are kept; the kinds may be mixed in
        // the text because each has its own buffer.
        file.write(size);
        file.write(counts[0]);
        file.write(rooms.toByteArray());
        file.write(counts[1]);
        file.write(stops.toByteArray());
        for (int layer = 0; layer < 3; layer++)
        {
            file.write(counts[2 + layer]);
            file.write(layers.get(layer).toByteArray());
        }
        return file.toByteArray();
    }

    // /SKME in ScriptPlayer.load's layout; every entry is written with short parameters
    static byte[] scripts() throws IOException
    {
        // script id -> tracks; each track: its conditions and its actions
        TreeMap<Integer, List<List<List<int[]>>>> scripts = new TreeMap<>();
        // current is the last script's track list; a track line before any script line, or an if
        // or do line before any track, has nowhere to go and throws.
        List<List<List<int[]>>> current = null;
        for (String line : MakeData.lines("world-scripts.txt"))
        {
            String[] t = words(line);
            if (t[0].equals("script"))
                scripts.put(value(t[1]), current = new ArrayList<>());
            else if (t[0].equals("track"))
                current.add(Arrays.asList(new ArrayList<>(), new ArrayList<>()));
            else if (t[0].equals("if") || t[0].equals("do"))
            {
                // A "q" after if or do is replaced by 19 at the entry's front, so "do q say 5"
                // gives {19, 103, 5} while "do say 5" gives {103, 5}.
                boolean queued = t[1].equals("q");
                int[] entry = new int[t.length - 1];
                if (queued)
                    entry[0] = 19;
                for (int i = queued ? 2 : 1; i < t.length; i++)
                    entry[i - 1] = value(t[i]);
                current.get(current.size() - 1).get(t[0].equals("if") ? 0 : 1).add(entry);
            }
            else
                throw new IOException("world-scripts.txt: unknown line " + line);
        }
        // Ids run from 0 to the highest used, and ids with no script line get zero tracks; an
        // empty script file fails here, as lastKey throws.
        int n = scripts.lastKey() + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] offsets = new int[n];
        // The header is 1 + 1 + n track counts + two shorts + n shorts = 3n + 6 bytes, so the
        // offsets count from the file's start; with n = 2 the first script starts at 12.
        int mainOffset = 3 * n + 6;
        for (int id = 0; id < n; id++)
        {
            offsets[id] = mainOffset + body.size();
            List<List<List<int[]>>> tracks = scripts.getOrDefault(id, new ArrayList<>());
            // A script's tracks are written as all their condition lists, then all their action
            // lists, each list led by a one-byte entry count.
            for (int k = 0; k < 2; k++)
            {
                for (List<List<int[]>> track : tracks)
                {
                    body.write(track.get(k).size());
                    // DataOutputStream passes writes straight to body, so these writes and
                    // body.write stay in order and body.size stays exact for the next offset.
                    DataOutputStream out = new DataOutputStream(body);
                    for (int[] entry : track.get(k))
                    {
                        // The length byte counts itself plus two bytes per short, so {103, 5}
                        // takes 5 bytes in all.
                        out.writeByte(entry.length * 2 + 1);
                        for (int v : entry)
                            out.writeShort(v);
                    }
                }
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeByte(n + 1); // header size
        out.writeByte(0); // no tracks shared by all scripts
        for (int id = 0; id < n; id++)
            out.writeByte(scripts.getOrDefault(id, new ArrayList<>()).size());
        out.writeShort(mainOffset);
        out.writeShort(mainOffset); // the shared tracks end where they start
        for (int id = 0; id < n; id++)
            out.writeShort(offsets[id]);
        out.write(body.toByteArray());
        return file.toByteArray();
    }
}
