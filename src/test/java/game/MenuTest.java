/*
 * Drives the main menu by reading NodeNavigator's currentNode and currentIndex after key presses;
 * GalleryTest reuses its helpers. The tests share one MIDlet and each starts where the previous
 * one left the menu. Test a starts it with file-backed RMS under a fresh home. Test d saves
 * options and restarts to read them back, e ends the game, and f restarts it with nothing in
 * progress.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** The main menu (screen 2) as a new player goes through it; the methods run in their names' order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    /** Starts the game as a new player and picks English and sound on. */
    static void newPlayer(String... hostArgs) throws Exception
    {
        // Host args take effect only if this is the JVM's first start, since start() reuses a
        // running canvas.
        start(hostArgs);
        waitFor("the language menu", () -> Integer.valueOf(2).equals(get("IntroMenuScreen", "mode")));
        // Each FIRE accepts the highlighted entry of one intro menu in turn, language first, then
        // sound.
        press(FIRE);
        press(FIRE);
    }

    /**
     * Leaves the title screen with a key, as a player does after a look at it (the host's failing attempt
     * to open an audio line for the menu's music may hold the game's thread for a moment on arrival).
     */
    static void leaveTitle(int key) throws Exception
    {
        // The title is node 14 of GalleryScreen.
        waitFor("the title screen", () -> "GalleryScreen".equals(screen()) && node() == 14);
        // Waiting, then asserting node 14 again, shows the title stays until a key is pressed.
        Thread.sleep(1500);
        assertEquals(14, node());
        press(key);
        waitForNode(0);
    }

    static int node() throws Exception
    {
        return (Integer) get("NodeNavigator", "currentNode");
    }

    static int index() throws Exception
    {
        return (Integer) get("NodeNavigator", "currentIndex");
    }

    /** Highlights entry i of the current node from the top and selects it with fire. */
    static void choose(int i) throws Exception
    {
        // The index is read again after every press, so this works from whichever entry is
        // highlighted.
        while (index() > i)
            press(UP);
        while (index() < i)
            press(DOWN);
        press(FIRE);
    }

    static void waitForNode(int node) throws Exception
    {
        waitFor("node " + node, () -> node() == node);
    }

    @Test
    public void a_titleWaitsForAKeyThenTheMenuMoves() throws Exception
    {
        // A fresh home gives "--rms file" an empty store, so the game sees a new player.
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        newPlayer("--rms", "file");
        // The character '7' is used as a key code, showing that a key other than fire also leaves
        // the title.
        leaveTitle('7');
        assertEquals(0, index());
        press(DOWN);
        press(DOWN);
        assertEquals(2, index());
        press(UP);
        assertEquals(1, index());
        // The left soft key opens the options (node 3), and the right soft key comes back to node
        // 0 with index 1 still highlighted.
        press(LEFT_SOFT);
        waitForNode(3);
        press(RIGHT_SOFT);
        waitForNode(0);
        assertEquals(1, index());
        press(FIRE);
        waitForNode(3);
        press(RIGHT_SOFT);
        waitForNode(0);
    }

    @Test
    public void b_helpAndCreditsScrollByThemselves() throws Exception
    {
        choose(2);
        waitForNode(9);
        // The help node shows string 25.
        assertEquals(call("StringTable", "getString", 25), get("GameState", "messageText"));
        // Two scroll rates are compared over the same 600 ms: the free rate first, then DOWN held
        // down must more than double it.
        int before = scroll();
        Thread.sleep(600);
        int slow = scroll() - before;
        assertTrue("the help does not scroll", slow > 0);
        before = scroll();
        hold(DOWN, 600);
        assertTrue("down does not speed it", scroll() - before > 2 * slow);
        // The first LEFT_SOFT stops the scrolling, and the second one at 354 resumes it.
        press(LEFT_SOFT);
        before = scroll();
        Thread.sleep(400);
        assertEquals("the left soft key does not hold it", before, scroll());
        press(LEFT_SOFT);
        // Fire is held in 500 ms bursts until node 9 is left or 20 s pass; the help must then have
        // returned to node 0 by itself.
        for (long end = System.currentTimeMillis() + 20000; node() == 9 && System.currentTimeMillis() < end;)
            hold(FIRE, 500);
        assertEquals("the help did not end by itself", 0, node());

        choose(3);
        waitForNode(5);
        assertTrue(((String) get("GameState", "messageText")).contains("Version 1.0.0"));
        Thread.sleep(300);
        press(RIGHT_SOFT);
        waitForNode(0);
        // Leaving the credits clears messageText.
        assertNull(get("GameState", "messageText"));
    }

    static int scroll() throws Exception
    {
        return (Integer) get("GameState", "scrollPos");
    }

    @Test
    public void c_anEmptyGallerySaysSoAndReturns() throws Exception
    {
        choose(4);
        waitForNode(7);
        // With no photos the gallery has no entries and goes back to node 0 by itself, keeping
        // index 4.
        assertEquals(0, items(7).length);
        waitForNode(0);
        assertEquals(4, index());
    }

    @Test
    public void d_optionsAreSavedAndSurviveARestart() throws Exception
    {
        List<String> music = new ArrayList<>();
        // A SoundPlayer whose Player is a proxy records every method name and returns null. It
        // goes into slot 0 of SoundManager.players with currentTrack 1, so music calls land in the
        // list.
        Object player = gameClass("SoundPlayer").getDeclaredConstructor().newInstance();
        // No audio line in the headless host: a recording Player stands in for the phone's speaker
        player.getClass().getField("player").set(player, Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class }, (p, m, a) -> {
            music.add(m.getName());
            return null;
        }));
        Array.set(get("SoundManager", "players"), 0, player);
        set("SoundManager", "currentTrack", 1);
        // and a Device that records vibrations around the host's own
        Device device = DeviceFactory.getDevice();
        List<Integer> vibrations = new ArrayList<>();
        // Every Device call is forwarded to the original device, and vibrate's first argument is
        // recorded.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class }, (p, m, a) -> {
            if (m.getName().equals("vibrate"))
                vibrations.add((Integer) a[0]);
            return m.invoke(device, a);
        }));
        try
        {
            choose(1);
            waitForNode(3);
            // The sound entry's text id toggles 68 (on) to 67 (off), and turning it off stops the
            // music. The second FIRE starts the music again, and the third leaves sound off.
            press(FIRE);
            assertEquals(false, get("GameState", "soundEnabled"));
            assertEquals(67, items(3)[0]);
            assertEquals("stop", music.get(music.size() - 1));
            press(FIRE);
            waitFor("the music", () -> music.get(music.size() - 1).equals("start"));
            assertEquals(68, items(3)[0]);
            press(FIRE);

            // Vibration toggles the same way, 84 to 83. Only turning it on vibrates once, so after
            // three FIREs both options end off.
            press(DOWN);
            press(FIRE);
            assertEquals(83, items(3)[1]);
            assertTrue(vibrations.isEmpty());
            press(FIRE);
            assertEquals(84, items(3)[1]);
            assertEquals(1, vibrations.size());
            press(FIRE);
        }
        finally
        {
            // Restores the real device even if an assertion failed, so later tests don't record
            // through the proxy.
            DeviceFactory.setDevice(device);
        }
        // Entry 2 of the options opens the language node; picking entry 1 there switches the
        // strings, so string 14 reads "Idioma".
        choose(2);
        waitForNode(2);
        choose(1);
        waitForNode(3);
        assertEquals("Idioma", call("StringTable", "getString", 14));

        // The restart must load language 1 and the off options from the file store written above.
        restart("--rms", "file");
        waitFor("the title screen", () -> "GalleryScreen".equals(screen()) && node() == 14);
        assertEquals((byte) 1, get("GameState", "language"));
        assertEquals("Jugar", call("StringTable", "getString", 3));
        // the title screen shows before the menu has set the options' entries from the save
        waitFor("sound and vibration off", () -> items(3)[0] == 67 && items(3)[1] == 83);
    }

    /**
     * Each node's row holds one string id per entry, as the option assertions compare.
     */
    static int[] items(int node) throws Exception
    {
        return ((int[][]) get("NodeNavigator", "items"))[node];
    }

    @Test
    public void e_exitAsksAndYesEndsTheGame() throws Exception
    {
        leaveTitle(FIRE);
        choose(5);
        waitForNode(11);
        press(RIGHT_SOFT);
        waitForNode(12);
        // Exit (entry 5) leads to node 11; the right soft key moves on to node 12, the
        // confirmation.
        assertEquals(1, ((int[][]) get("NodeNavigator", "links"))[12][0]);
        // Entry 0 cancels back to node 0, with the exit entry still highlighted.
        choose(0);
        waitForNode(0);
        assertEquals(5, index());
        choose(5);
        waitForNode(11);
        press(RIGHT_SOFT);
        waitForNode(12);
        // Entry 1 stops the canvas and resets worldEntry to -1. start() still returns the cached
        // old canvas, which is no longer the current display.
        choose(1);
        waitFor("the game's end", () -> Boolean.TRUE.equals(get("GameCanvas", "stopped")));
        assertEquals(-1, get("GameState", "worldEntry"));
        assertNotSame(start(), current());
    }

    @Test
    public void f_withNoProgressPlayStartsANewGame() throws Exception
    {
        // Restarting after the exit, Play goes straight to the world with worldEntry 0, where a
        // saved game gives 1.
        restart("--rms", "file");
        leaveTitle(FIRE);
        choose(0);
        waitFor("the world", () -> "WorldScreen".equals(screen()));
        assertEquals(0, get("GameState", "worldEntry"));
    }
}
