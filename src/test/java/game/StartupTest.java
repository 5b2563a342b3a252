package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Start-up as a new player sees it, then a second start with the saved choices. */
public class StartupTest
{
    @Test
    public void firstStartAsksLanguageAndSoundThenSecondStartGoesToTheLogos() throws Exception
    {
        // RMS in files under a fresh home, so that the second start finds what the first saved
        File home = Files.createTempDirectory("phone").toFile();
        // The home directory must change before the first start, so that the file-backed RMS lands
        // in the fresh directory and the restart reads it back.
        System.setProperty("user.home", home.getPath());
        start("--rms", "file");
        waitFor("the language menu", () -> Integer.valueOf(2).equals(get("IntroMenuScreen", "mode")));
        assertArrayEquals(new int[] { 29, 30, 34 }, (int[]) get("IntroMenuScreen", "menuItems"));
        // the font sheets hold every Latin-1 letter, the last one too
        assertTrue((Integer) call("BitmapFont", "measureWidth", "\u00ff") > 0);
        // no phone address book: no contacts asked for
        assertEquals(-1, get("GameState", "contactCount"));

        // Two DOWNs and the left soft key pick the third language, index 2.
        press(DOWN);
        press(DOWN);
        press(LEFT_SOFT);
        waitFor("the sound menu", () -> Integer.valueOf(3).equals(get("IntroMenuScreen", "mode")));
        assertEquals((byte) 2, get("GameState", "language"));
        // String 85 reads in the chosen language right after the choice, before any restart.
        assertEquals("Sim", call("StringTable", "getString", 85));
        // The second sound entry turns sound off.
        press(DOWN);
        press(FIRE);
        waitFor("the publisher's logo", () -> Integer.valueOf(5).equals(get("IntroMenuScreen", "mode")));
        assertEquals(false, get("GameState", "soundEnabled"));
        waitFor("the game's logo", () -> Integer.valueOf(4).equals(get("IntroMenuScreen", "mode")));
        waitFor("the title screen", () -> "GalleryScreen".equals(screen()));

        restart("--rms", "file");
        // The second start skips the language and sound menus and goes straight to the publisher's
        // logo.
        waitFor("the publisher's logo", () -> Integer.valueOf(5).equals(get("IntroMenuScreen", "mode")));
        assertEquals((byte) 2, get("GameState", "language"));
        assertEquals(false, get("GameState", "soundEnabled"));
        assertEquals("Sim", call("StringTable", "getString", 85));
    }
}
