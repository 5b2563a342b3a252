/*
 * Two checks on the running MIDlet. Pausing it through MIDletBridge must stop key handling until
 * '5' resumes it. Every id in the data/strings* files must resolve through StringTable.getString
 * to its English text, counting ids at or past the first part's stringCount as deferred.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
    @Test
    public void pausingStopsTheGameUntilFiveIsPressed() throws Exception
    {
        start();
        waitFor("the language menu", () -> Integer.valueOf(2).equals(get("IntroMenuScreen", "mode")));
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(true, get("GameCanvas", "paused"));
        // While paused, DOWN must leave the intro menu's selection at 0.
        press(DOWN);
        assertEquals(0, get("IntroMenuScreen", "selected"));

        // '5' as a key code resumes; the same DOWN then moves the selection to 1.
        press('5');
        assertEquals(false, get("GameCanvas", "paused"));
        press(DOWN);
        assertEquals(1, get("IntroMenuScreen", "selected"));
    }

    @Test
    public void stringsPastTheFirstPartComeFromTheDeferredPart() throws Exception
    {
        start();
        waitFor("the strings", () -> get("StringTable", "strings") != null);
        int first = (Integer) get("StringTable", "stringCount");
        int checked = 0;
        // every English text of the data sources, the deferred ones read one after another
        for (File source : new File("data").listFiles((dir, name) -> name.startsWith("strings")))
        {
            List<String> lines = Files.readAllLines(source.toPath());
            for (String line : lines)
            {
                // Lines are an id and a text separated by a tab, with "\n" escapes for newlines;
                // blank and "#" lines are skipped.
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] cols = line.split("\t");
                int id = Integer.parseInt(cols[0]);
                assertEquals(cols[1].replace("\\n", "\n"), call("StringTable", "getString", id));
                // Counts ids at or past the first part's count, so that checked > 0 shows at least
                // one string came from the deferred part.
                checked += id >= first ? 1 : 0;
            }
        }
        assertTrue("no deferred strings", checked > 0);
    }
}
