package game;

import static game.GameDriver.*;
import static game.WorldTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The adventure on a phone without contacts, and its pause menu. */
public class WorldPauseTest
{
    static Object menu(String field) throws Exception
    {
        return get("GameState", field);
    }

    static void choose(int item) throws Exception
    {
        // This only moves down, so the item must be at or below the current selection. A menu
        // opened with selection 0 lets choose(0) press FIRE at once.
        while ((Integer) menu("menuSelection") < item)
            press(DOWN);
        press(FIRE);
    }

    @Test
    public void withoutContactsTheGamesOwnNamesAndThePauseMenu() throws Exception
    {
        newGame();
        assertEquals(-1, get("GameState", "contactCount"));
        hear(BLOO);
        hear(CHEESE);
        waitFor("the contact's line", () -> says(BLOO) != null);
        // With no contacts, one of three fixed names is used; any of them passes.
        assertTrue(says(BLOO), hear(BLOO).matches("Let's ask (Eduardo|Mac|Wilt) for help!"));
        hear(BLOO);
        assertEquals("555...", hear(BLOO));
        assertEquals(" ... 4564 ...", hear(BLOO));

        // the right soft key opens the pause menu; the world stands still under it
        press(RIGHT_SOFT);
        waitFor("the pause menu", () -> Integer.valueOf(2).equals(get("WorldScreen", "phase")));
        // The toggles are read first because their starting state depends on earlier runs; the
        // menu shows 67/68 and 83/84 to match them.
        boolean sound = (Boolean) menu("soundEnabled");
        boolean vibration = (Boolean) menu("vibrationEnabled");
        assertArrayEquals(new int[] { 6, sound ? 68 : 67, vibration ? 84 : 83, 21, 13 }, (int[]) menu("menuItems"));
        choose(1);
        assertEquals(!sound, menu("soundEnabled"));
        choose(2);
        assertEquals(!vibration, menu("vibrationEnabled"));
        // After both toggles, the labels swap to their opposite ids.
        assertArrayEquals(new int[] { 6, sound ? 67 : 68, vibration ? 83 : 84, 21, 13 }, (int[]) menu("menuItems"));
        // help scrolls by itself; back returns to the menu
        choose(3);
        assertEquals(5, get("WorldScreen", "phaseStep"));
        assertEquals(call("StringTable", "getString", 24), menu("messageText"));
        int scroll = (Integer) menu("scrollPos");
        // Help scrolls on its own, so after half a second its position must have grown.
        Thread.sleep(500);
        assertTrue((Integer) menu("scrollPos") > scroll);
        press(RIGHT_SOFT);
        assertEquals(0, get("WorldScreen", "phaseStep"));
        // back to the world
        choose(0);
        assertEquals(1, get("WorldScreen", "phase"));
        // exit asks; no goes back to the menu, yes to the main menu
        press(RIGHT_SOFT);
        choose(4);
        // Exit opens a two-entry confirm; its selection starts at 0, which choose(0) at the end
        // relies on.
        assertArrayEquals(new int[] { 85, 47 }, (int[]) menu("menuItems"));
        choose(1);
        assertEquals(5, ((int[]) menu("menuItems")).length);
        choose(4);
        choose(0);
        waitFor("the main menu", () -> "GalleryScreen".equals(screen()));
    }
}
