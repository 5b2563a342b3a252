/*
 * Plays the minigame in one MIDlet on a 240x320 resizable device, with tests run in name order.
 * The first openMinigame call walks the intro menus and saves progress bit 2. Every call then
 * walks from wherever the game is to the minigame entry. Stage.state tells the tests what runs: 0
 * mode menu, 1 sky run, 2 star flight, 3 settings, 4 help, 5 quit confirmation. Positions carry 10
 * fraction bits, so ">> 10" gives pixels. Progress bit 8 adds the star flight to the mode menu.
 */
package game;

import static game.GameDriver.*;
import static game.SkyRunBot.*;
import static org.junit.Assert.*;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The minigame (screen 5, Stage), reached from the main menu's minigame entry, played with keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest
{
    /** The screen the layout is drawn for */
    private static final String[] PHONE = { "--resizableDevice", "240", "320" };
    /**
     * Static, so the one-time intro walk happens once for all the tests of this class.
     */
    private static boolean begun;

    @Test
    public void a_modeMenuOffersTheSecondModeOnlyWhenUnlockedAndQuitGoesBackToTheMenu() throws Exception
    {
        openMinigame();
        // The mode menu holds string ids: with bit 8 unset only 7 and 2. DOWN then FIRE picks 2,
        // which leaves.
        assertArrayEquals(new int[] { 7, 2 }, (int[]) get("GameState", "menuItems"));
        press(DOWN);
        press(FIRE);
        waitFor("the main menu", () -> "GalleryScreen".equals(screen()));

        // a finished sky run (progress bit 8) unlocks the star flight; back leaves too
        set("GameState", "progressFlags", (Integer) get("GameState", "progressFlags") | 8);
        openMinigame();
        // With bit 8 set, id 8 sits between them, and the right soft key leaves as well.
        assertArrayEquals(new int[] { 7, 8, 2 }, (int[]) get("GameState", "menuItems"));
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> "GalleryScreen".equals(screen()));
    }

    @Test
    public void b_skyRunnerRunsJumpsFallsBackToTheCheckpointAndFinishes() throws Exception
    {
        openMinigame();
        // Seeding once the menu is drawn fixes the order of the run's sections for the bot.
        seedSections();
        press(FIRE);
        waitFor("the sky run", () -> Integer.valueOf(1).equals(get("Stage", "state")));
        // the countdown: string 19 blinks while nothing moves
        assertEquals("Get ready!", call("StringTable", "getString", 19));
        // During the countdown startDelay is positive and the camera stays at 0 until it ends.
        assertTrue((Integer) get("Stage", "startDelay") > 0);
        assertEquals(0, get("Stage", "cameraX"));
        waitFor("the camera to move", () -> (Integer) get("Stage", "cameraX") > 0);
        // Screen x is world pixels minus camera pixels, so the camera's scroll during a hold
        // doesn't count as steering; e.g. playerX 40 with cameraX 20480 gives 40 - 20 = 20.
        int screenX = playerX() - ((Integer) get("Stage", "cameraX") >> 10);
        hold(RIGHT, 400);
        assertTrue("steers right", playerX() - ((Integer) get("Stage", "cameraX") >> 10) > screenX + 5);
        hold(LEFT, 400);
        assertTrue("steers left", playerX() - ((Integer) get("Stage", "cameraX") >> 10) < screenX);
        int ground = player("worldY");
        press(UP);
        // worldY is in 1/1024 px, so the runner must rise more than 20 px (20 << 10 = 20480).
        waitFor("a jump", () -> player("worldY") < ground - (20 << 10));
        // left alone, the runner falls through a gap (or is hurt until it falls) and starts again at the start
        waitFor("a fall", () -> (Integer) get("Stage", "startDelay") > 0);
        assertEquals(0, get("Stage", "cameraX"));

        boolean sawScore = false, sawHurt = false, sawHeal = false, sawCheckpoint = false, sawPlatform = false;
        boolean checkedRestart = false, sawEnemyHit = false, enemyStayedVisible = false;
        long end = System.currentTimeMillis() + 150000;
        while ("Stage".equals(screen()))
        {
            assertTrue("the run ends", System.currentTimeMillis() < end);
            Object stage = get("Stage", "instance");
            // Between runs the stage or its player can be null, and the frame is skipped.
            if (stage == null || field(stage, "player") == null)
                continue;
            int startX = (Integer) get("Stage", "checkpointX");
            sawScore |= (Integer) get("Stage", "score") > 0;
            sawHurt |= (Integer) get("Stage", "damage") > 0;
            // 258 px (320 - 62) is the platform row's height.
            sawPlatform |= player("worldY") >> 10 == 320 - 62;
            for (Object actor : (Object[]) field(stage, "actors"))
            {
                int type = (Integer) field(actor, "type");
                sawHeal |= (type == 3 || type == 4) && field(actor, "frame").equals(0);
                sawCheckpoint |= type == 7 && "Checkpoint!".equals(field(actor, "text"));
                // Enemies of types 9, 10 and 13 that are no longer armed have been hit, and every
                // one of them must be invisible.
                if ((type == 9 || type == 10 || type == 13) && !(Boolean) field(actor, "armed"))
                {
                    sawEnemyHit = true;
                    enemyStayedVisible |= (Boolean) field(actor, "visible");
                }
            }
            // Once checkpointX is non-negative, the bot stops jumping once: after the fall the
            // camera must restart at the checkpoint.
            if (startX >= 0 && !checkedRestart)
            {
                // past a checkpoint, left alone again: the runner starts again from it
                waitFor("a fall", () -> (Integer) get("Stage", "startDelay") > 0);
                assertEquals(get("Stage", "checkpointX"), get("Stage", "cameraX"));
                checkedRestart = true;
            }
            else if (dangerAhead(stage))
            {
                press(UP);
            }
            Thread.sleep(20);
        }
        // The message concatenates the five flags so a failure shows which one stayed false.
        assertTrue("" + sawScore + sawHurt + sawCheckpoint + checkedRestart + sawEnemyHit, sawScore && sawHurt && sawCheckpoint && checkedRestart && sawEnemyHit);
        assertTrue("heal " + sawHeal + " platform " + sawPlatform, sawHeal || sawPlatform);
        assertFalse("hit enemies vanish", enemyStayedVisible);
        // A finished run sets progress bit 8.
        assertEquals(8, (Integer) get("GameState", "progressFlags") & 8);
        waitFor("the main menu", () -> "GalleryScreen".equals(screen()));
    }

    @Test
    public void c_starShipFliesFiresAndIsHurtByTheRocks() throws Exception
    {
        // the star flight is unlocked by a finished sky run
        start(PHONE);
        set("GameState", "progressFlags", (Integer) get("GameState", "progressFlags") | 8);
        // With bit 8 set, DOWN highlights the star flight, the second mode.
        openMinigame();
        press(DOWN);
        press(FIRE);
        waitFor("the star flight", () -> Integer.valueOf(2).equals(get("Stage", "state")));
        waitFor("the flight to start", () -> (Integer) get("Stage", "startDelay") <= 0);
        // The first particle is sampled as a background star; its x must change as the flight
        // scrolls.
        Object star = ((Object[]) get("Particle", "particles"))[0];
        int starX = (Integer) field(star, "x");
        int y = player("worldY");
        // DOWN moves the ship down (worldY grows), and UP held twice as long brings it above where
        // it started.
        hold(DOWN, 300);
        assertTrue(player("worldY") > y);
        hold(UP, 600);
        assertTrue(player("worldY") < y);
        int screenX = playerX() - ((Integer) get("Stage", "cameraX") >> 10);
        hold(RIGHT, 300);
        assertTrue(playerX() - ((Integer) get("Stage", "cameraX") >> 10) > screenX);
        hold(LEFT, 400);
        // "+ 1" lets the ship end at the same screen x.
        assertTrue(playerX() - ((Integer) get("Stage", "cameraX") >> 10) < screenX + 1);
        assertTrue("the stars scroll", (Integer) field(star, "x") != starX);
        // Shots of type 11 show the ship fires by itself.
        waitFor("a shot", () -> {
            for (Object shot : (Object[]) get("PlayerShip", "shots"))
            {
                if (shot != null && field(shot, "type").equals(11))
                    return true;
            }
            return false;
        });
        // along the middle the shots meet enemies; at the top the rocks of row 0 hurt the ship
        waitFor("a shot to score", () -> (Integer) get("Stage", "score") > 0);
        // Damage is sampled, then UP is held long enough to reach the top, where row 0's rocks
        // must raise it.
        int phase = (Integer) get("Stage", "damage");
        hold(UP, 1500);
        waitFor("the rocks to hurt", () -> (Integer) get("Stage", "damage") > phase);
        // The right soft key opens the settings. Four DOWNs reach the last entry, FIRE opens the
        // confirmation and FIRE on its first entry quits, resetting minigameMode to 0.
        press(RIGHT_SOFT);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        waitFor("the main menu", () -> "GalleryScreen".equals(screen()));
        assertEquals(0, get("GameState", "minigameMode"));
    }

    @Test
    public void d_settingsDuringPlay() throws Exception
    {
        openMinigame();
        press(FIRE);
        waitFor("the run to start", () -> Integer.valueOf(1).equals(get("Stage", "state")) && (Integer) get("Stage", "startDelay") <= 0);
        press(RIGHT_SOFT);
        assertEquals(3, get("Stage", "state"));
        // The settings entries are ids, with 68 and 84 for sound and vibration on, as on the main
        // menu's options node.
        assertArrayEquals(new int[] { 6, 68, 84, 21, 13 }, (int[]) get("GameState", "menuItems"));
        int camera = (Integer) get("Stage", "cameraX");
        // The camera must not move while the settings are open.
        Thread.sleep(300);
        assertEquals("the game waits", camera, get("Stage", "cameraX"));
        // FIRE on the first entry (6) resumes the run.
        press(FIRE);
        assertEquals("back to play", 1, get("Stage", "state"));

        press(RIGHT_SOFT);
        // Entries 1 and 2 toggle sound and vibration off, turning their ids to 67 and 83.
        press(DOWN);
        press(FIRE);
        assertEquals(false, get("GameState", "soundEnabled"));
        press(DOWN);
        press(FIRE);
        assertEquals(false, get("GameState", "vibrationEnabled"));
        assertArrayEquals(new int[] { 6, 67, 83, 21, 13 }, (int[]) get("GameState", "menuItems"));
        // Entry 3 opens the help (state 4) with string 26.
        press(DOWN);
        press(FIRE);
        assertEquals(4, get("Stage", "state"));
        assertEquals(call("StringTable", "getString", 26), get("GameState", "messageText"));
        // fire speeds the help text up; it returns to the settings when done
        hold(FIRE, 5000);
        waitFor("the settings", () -> Integer.valueOf(3).equals(get("Stage", "state")));
        // Four DOWNs reach the quit entry (13), whose FIRE opens the confirmation, 85 and 47.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(5, get("Stage", "state"));
        assertArrayEquals(new int[] { 85, 47 }, (int[]) get("GameState", "menuItems"));
        // The second entry (47) cancels back to the settings, and the quit is then repeated and
        // confirmed with the first entry.
        press(DOWN);
        press(FIRE);
        assertEquals("no: back to the settings", 3, get("Stage", "state"));
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        waitFor("the main menu", () -> "GalleryScreen".equals(screen()));
    }

    /** From wherever the game is, through the main menu's Play to its minigame entry: the mode menu. */
    private static void openMinigame() throws Exception
    {
        // The phone size applies only if this is the JVM's first start.
        start(PHONE);
        if (!begun)
        {
            begun = true;
            waitFor("the language menu", () -> Integer.valueOf(2).equals(get("IntroMenuScreen", "mode")));
            press(FIRE);
            waitFor("the sound menu", () -> Integer.valueOf(3).equals(get("IntroMenuScreen", "mode")));
            press(FIRE);
            // progress a player's earlier game in the house left in the save (bit 2), as the menu reads it
            int progress = (Integer) get("GameState", "progressFlags");
            set("GameState", "progressFlags", progress == 0 ? 2 : progress);
            call("GameState", "persist");
        }
        waitFor("the main menu", () -> "GalleryScreen".equals(screen()) && get("NodeNavigator", "items") != null);
        Thread.sleep(200);
        // the title screen (node 14) opens the main menu (node 0), whose first entry is Play (node 1)
        for (int i = 0; i < 20 && !Integer.valueOf(1).equals(get("NodeNavigator", "currentNode")); i++)
        {
            Object node = get("NodeNavigator", "currentNode");
            boolean onPlay = Integer.valueOf(0).equals(get("NodeNavigator", "currentIndex"));
            press(node.equals(14) || node.equals(0) && onPlay ? FIRE : node.equals(0) ? UP : RIGHT_SOFT);
        }
        assertEquals(1, get("NodeNavigator", "currentNode"));
        int[] items = ((int[][]) get("NodeNavigator", "items"))[1];
        // Up to five DOWNs, until the highlighted entry's string id is 57, the minigame entry.
        for (int i = 0; i < 5 && items[(Integer) get("NodeNavigator", "currentIndex")] != 57; i++)
            press(DOWN);
        press(FIRE);
        waitFor("the mode menu", () -> "Stage".equals(screen()) && Integer.valueOf(0).equals(get("Stage", "state"))
            && get("Stage", "instance") != null);
    }
}
