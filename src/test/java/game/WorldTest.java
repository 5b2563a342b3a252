/*
 * Plays the adventure end to end through GameDriver, pressing keys as a player would and reading
 * the game's static fields and actors by class and field name. The lettered tests run in name
 * order and share one running game: a starts it with one contact in the phone, and each later test
 * continues from where the previous one left the story, so running one alone or reordering them
 * breaks it. The helpers here are also imported statically by WorldMinigameTest and
 * WorldPauseTest. hear is the main point of synchronisation: it waits for a bubble and pages it
 * away before the next step.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The adventure from the main menu's New game, as a player plays it, with one contact in the phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest
{
    static final int CHEESE = -1, BLOO = -2, COCO = -3;

    /** From a first start to the main menu's Play, which starts a new game when there is no progress. */
    static void newGame() throws Exception
    {
        // Each key press waits first for the screen it is meant for, so FIRE is taken by that menu
        // rather than the one before; the language and sound menus keep their preselected choice.
        start();
        waitFor("the language menu", () -> Integer.valueOf(2).equals(get("IntroMenuScreen", "mode")));
        press(FIRE);
        waitFor("the sound menu", () -> Integer.valueOf(3).equals(get("IntroMenuScreen", "mode")));
        press(FIRE);
        waitFor("the title screen", () -> "GalleryScreen".equals(screen()) && Integer.valueOf(14).equals(get("NodeNavigator", "currentNode")));
        press(FIRE);
        waitFor("the main menu", () -> Integer.valueOf(0).equals(get("NodeNavigator", "currentNode")));
        press(FIRE);
        waitFor("the adventure", () -> "WorldScreen".equals(screen()));
    }

    static Object actor(int id) throws Exception
    {
        return call("WorldActor", "getActor", id);
    }

    static String says(int id) throws Exception
    {
        Object actor = actor(id);
        // A missing actor gives null rather than failing, so says can be polled before the actors
        // are loaded.
        return actor == null ? null : (String) field(actor, "message");
    }

    static int stop(int id) throws Exception
    {
        // lowIndex counts from 0 and stops from 1, so a lowIndex of 1 reads as stop 2, where d
        // expects Cheese at the fridge.
        return (Integer) field(actor(id), "lowIndex") + 1;
    }

    static int scriptFlags() throws Exception
    {
        return (Integer) get("WorldScreen", "scriptFlags");
    }

    static String string(int id) throws Exception
    {
        return (String) call("StringTable", "getString", id);
    }

    /** Waits for the actor's bubble, then pages it with fire until it closes. */
    static String hear(int id) throws Exception
    {
        waitFor("a bubble", () -> says(id) != null);
        String text = says(id);
        // == compares the object, so the loop ends as soon as the field holds anything else: a
        // next page, another line or null. The cap of ten presses keeps a bubble that never closes
        // from looping forever.
        for (int page = 0; page < 10 && says(id) == text; page++)
            press(FIRE);
        // Fails if ten presses left the same bubble showing.
        assertNotSame(text, says(id));
        return text;
    }

    @Test
    public void a_newGameLoadsTheHouseWithCheeseBlooAndCoco() throws Exception
    {
        // System properties stay set for the rest of the JVM, so c still finds this contact.
        // WorldPauseTest, run without them, expects a contactCount of -1.
        File contacts = File.createTempFile("contacts", ".txt");
        Files.write(contacts.toPath(), Arrays.asList("Madame Foster;5550123456"));
        System.setProperty("pim.contacts", contacts.getPath());
        System.setProperty("microedition.pim.version", "1.0");
        newGame();
        // The loading box is phase 1 at step 4; step 0 means the house is shown and the script
        // runs.
        waitFor("the loading box", () -> Integer.valueOf(1).equals(get("WorldScreen", "phase")) && Integer.valueOf(4).equals(get("WorldScreen", "phaseStep")));
        waitFor("the house", () -> Integer.valueOf(0).equals(get("WorldScreen", "phaseStep")));
        Object[] sheets = (Object[]) get("Sprite", "images");
        for (int id : new int[] { CHEESE, BLOO, COCO })
        {
            assertTrue((Boolean) field(actor(id), "visible"));
            // Each actor's sheet must be loaded into Sprite.images at the index the actor draws
            // from.
            assertNotNull(sheets[(Integer) field(actor(id), "imageIndex")]);
        }
        assertEquals(Arrays.asList(3, 4, 6), Arrays.asList(stop(CHEESE), stop(BLOO), stop(COCO)));
    }

    @Test
    public void b_speechBubblesArePagedAndTheScriptWaitsForThem() throws Exception
    {
        waitFor("Bloo's bubble", () -> says(BLOO) != null);
        assertEquals(string(88), says(BLOO));
        assertNull(says(CHEESE));
        // above the speaker
        assertTrue((Integer) field(actor(BLOO), "baseY") < (Integer) field(actor(BLOO), "posY") - 40);
        // After half a second the bubble is unchanged: it stays open until a key closes it.
        Thread.sleep(500);
        assertEquals(string(88), says(BLOO));
        hear(BLOO);
        waitFor("Cheese's answer", () -> says(CHEESE) != null);
        assertEquals(string(89), says(CHEESE));
        // A number key closes the bubble as well as FIRE does.
        press('1');
        assertNull(says(CHEESE));
    }

    @Test
    public void c_aLineNamesSomeoneFromThePhonesContacts() throws Exception
    {
        assertEquals("Let's ask Madame Foster for help!", hear(BLOO));
        assertEquals(string(91), hear(BLOO));
        // The number 5550123456 is split across two lines: its first five digits, then its last
        // five.
        assertEquals("55501...", hear(BLOO));
        assertEquals(" ... 23456 ...", hear(BLOO));
    }

    @Test
    public void d_searchingAnswersWhatWasSearched() throws Exception
    {
        hear(BLOO);
        // The mask asks for bit 0x100 set and bit 0x1000 clear at the same time.
        waitFor("the search", () -> (scriptFlags() & 0x1100) == 0x100);
        assertEquals(2, stop(CHEESE));
        // the fridge, where Cheese stands
        press(FIRE);
        // Bit 0x20 is set at once on FIRE, before Cheese's bubble appears.
        assertEquals(0x20, scriptFlags() & 0x20);
        assertNull(says(CHEESE));
        assertEquals(string(93), hear(CHEESE));
        // to the cupboard, where Bloo stands: he steps aside
        press(RIGHT);
        waitFor("Cheese at the cupboard", () -> stop(CHEESE) == 4 && (Integer) field(actor(CHEESE), "highIndex") == 3);
        waitFor("Bloo stepping aside", () -> stop(BLOO) == 3);
        // to the table: the camera follows Cheese
        press(RIGHT);
        waitFor("Cheese at the table", () -> stop(CHEESE) == 6 && (Integer) field(actor(CHEESE), "highIndex") == 5);
        int centre = (Integer) get("ByteUtil", "centerX");
        // cameraX >> 10 drops its 10 fractional bits. The test waits until the camera's left edge
        // is within two pixels of 220 - centerX, which puts x 220 at the screen's centre.
        waitFor("the camera", () -> Math.abs(((Integer) get("WorldScreen", "cameraX") >> 10) - (220 - centre)) < 3);
        press(FIRE);
        assertEquals(string(94), hear(CHEESE));
        // the cupboard holds the phone
        press(LEFT);
        waitFor("Cheese at the cupboard", () -> stop(CHEESE) == 4 && (Integer) field(actor(CHEESE), "highIndex") == 3);
        press(FIRE);
        waitFor("Cheese's joy", () -> says(CHEESE) != null);
        assertEquals(string(95), says(CHEESE));
        // Finding the phone sets flagsHigh to 1 and clears the search bit 0x100 tested at the
        // start.
        assertEquals(1, get("WorldScreen", "flagsHigh"));
        assertEquals(0, scriptFlags() & 0x100);
    }

    static int var(int i) throws Exception
    {
        // The variables are signed bytes, widened to int on return.
        return ((byte[]) get("ScriptPlayer", "variables"))[i];
    }

    static int step() throws Exception
    {
        return (Integer) get("WorldScreen", "phaseStep");
    }

    /** From the main menu, Play, then the entry of the play menu with this string. */
    static void play(int entry) throws Exception
    {
        waitFor("the main menu", () -> "GalleryScreen".equals(screen()) && Arrays.asList(0, 14).contains(get("NodeNavigator", "currentNode")));
        // Coming back, the game may show the title (node 14) or the main menu (node 0); only the
        // title needs FIRE to pass.
        if (Integer.valueOf(14).equals(get("NodeNavigator", "currentNode")))
            press(FIRE);
        waitFor("the main menu", () -> Integer.valueOf(0).equals(get("NodeNavigator", "currentNode")));
        press(FIRE);
        waitFor("the play menu", () -> Integer.valueOf(1).equals(get("NodeNavigator", "currentNode")));
        // items[1] holds the play menu's string ids; DOWN moves on until the selected id matches,
        // at most five times, after which FIRE takes whatever is selected.
        for (int i = 0; i < 5 && ((int[][]) get("NodeNavigator", "items"))[1][(Integer) get("NodeNavigator", "currentIndex")] != entry; i++)
            press(DOWN);
        press(FIRE);
        waitFor("the adventure", () -> "WorldScreen".equals(screen()));
    }

    @Test
    public void e_theHelpDialogHoldsTheScriptUntilClosed() throws Exception
    {
        hear(CHEESE);
        assertEquals(string(96), hear(BLOO));
        waitFor("the help", () -> (Boolean) get("WorldScreen", "dialogOpen"));
        assertEquals(string(24), get("GameState", "messageText"));
        // For a second with the dialog open the step stays at 0; closing it lets the script move
        // to step 1.
        Thread.sleep(1000);
        assertEquals(0, step());
        press(RIGHT_SOFT);
        assertFalse((Boolean) get("WorldScreen", "dialogOpen"));
        waitFor("the story going on", () -> step() == 1);
    }

    @Test
    public void f_panelsTurnAndOnlyUnlockedOnesArePicked() throws Exception
    {
        waitFor("the panels", () -> step() == 1 && Integer.valueOf(2).equals(get("WorldScreen", "selectState")));
        press(RIGHT);
        waitFor("the panels turning", () -> Integer.valueOf(2).equals(get("WorldScreen", "panelIndex")) && Integer.valueOf(2).equals(get("WorldScreen", "selectState")));
        press(FIRE);
        // panel 2 is locked: nothing is picked
        Thread.sleep(300);
        assertEquals(1, step());
        // A locked panel leaves step 1 and selectedPanel at -1.
        assertEquals(-1, get("WorldScreen", "selectedPanel"));
        // back cancels: the story asks again
        press(RIGHT_SOFT);
        assertEquals(string(98), hear(BLOO));
        waitFor("the panels", () -> step() == 1 && Integer.valueOf(2).equals(get("WorldScreen", "selectState")));
        // After cancelling, the panels start again at panel 0, which is unlocked.
        assertEquals(0, get("WorldScreen", "panelIndex"));
        press(FIRE);
        assertEquals(string(97), hear(CHEESE));
        assertEquals(0, step());
    }

    @Test
    public void g_theZoomViewShowsTheSofaTwiceTheSize() throws Exception
    {
        assertEquals(string(99), hear(CHEESE));
        waitFor("the zoom", () -> step() == 2);
        // scaleMode 1 is the zoom, with the camera's left edge at 256.
        assertEquals(1, field(get("WorldScreen", "buffer"), "scaleMode"));
        assertEquals(300 - 44, (Integer) get("WorldScreen", "cameraX") >> 10);
        waitFor("the house again", () -> step() == 0);
    }

    @Test
    public void h_aMeterFillsAndChangesWhatHappens() throws Exception
    {
        assertEquals(string(100), hear(CHEESE));
        assertEquals(string(101), hear(BLOO));
        // The array is read once; later reads see the game's updates because it is the same array
        // object.
        int[][] meters = (int[][]) get("WorldActor", "meters");
        int before = meters[0][0];
        // The meter starts between 3,200,000 and 6,000,000 and rises; below 3,000,000 comes the
        // milk line, string 89.
        assertTrue(before >= 3200000 && before < 6000000);
        Thread.sleep(500);
        assertTrue(meters[0][0] > before);
        assertNull(says(CHEESE));
        waitFor("the milk", () -> string(89).equals(says(CHEESE)));
        assertTrue(meters[0][0] < 3000000);
    }

    @Test
    public void i_savingKeepsTheItemsAndProgress() throws Exception
    {
        hear(CHEESE);
        waitFor("the save", () -> says(BLOO) != null);
        assertEquals(string(102), says(BLOO));
        // Bit 0 of progressFlags marks the save, which l relies on to continue.
        assertEquals(1, (Integer) get("GameState", "progressFlags") & 1);
        assertEquals(1, get("GameState", "photoCount"));
    }

    @Test
    public void j_theMinigameFromTheWorldAndBack() throws Exception
    {
        hear(BLOO);
        waitFor("the minigame", () -> "Stage".equals(screen()));
        // mode 2 offered: flagsMid bit 4 was set
        assertEquals(1, get("GameState", "minigameMode"));
        waitFor("its menu", () -> get("GameState", "menuItems") != null && ((int[]) get("GameState", "menuItems")).length == 3);
        // Two DOWN presses pick the last of the three items; that leaves variable 3 at 13, while
        // the sky run won from the first item in WorldMinigameTest leaves 8.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("the adventure", () -> "WorldScreen".equals(screen()));
        waitFor("the answer", () -> says(BLOO) != null);
        assertEquals(13, var(3));
        assertEquals(string(104), hear(BLOO));
    }

    @Test
    public void k_theStorysEndReturnsToTheMainMenu() throws Exception
    {
        assertEquals(string(107), hear(CHEESE));
        waitFor("the main menu", () -> "GalleryScreen".equals(screen()));
    }

    @Test
    public void l_continueRestoresTheSavedGame() throws Exception
    {
        // Entry 6 continues the saved game, restoring variable 1 and the three flag words.
        play(6);
        waitFor("the welcome", () -> says(BLOO) != null);
        assertEquals(string(103), says(BLOO));
        assertEquals(14, var(1));
        assertEquals(1, get("WorldScreen", "flagsHigh"));
        assertEquals(1 << 4, get("WorldScreen", "flagsMid"));
        assertEquals(1, get("WorldScreen", "flagsLow"));
        // Opens the pause menu, moves to its fifth item, exit, and answers its question with the
        // first item, which goes to the main menu for m.
        press(RIGHT_SOFT);
        for (int i = 0; i < 4; i++)
            press(DOWN);
        press(FIRE);
        press(FIRE);
    }

    @Test
    public void m_entry42PlaysItsOwnPart() throws Exception
    {
        // Entry 42 starts Coco's part, which sets variable 3 to 10 and ends in the main menu.
        play(42);
        assertEquals(string(108), hear(COCO));
        assertEquals(10, var(3));
        assertEquals(string(109), hear(COCO));
        waitFor("the main menu", () -> "GalleryScreen".equals(screen()));
    }
}
