package game;

import static game.GameDriver.*;
import static game.MenuTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** A player with a saved game: the gallery's photos, then the play menu's entries and Continue. */
public class GalleryTest
{
    @Test
    public void collectedPhotosShowAndASavedGameContinues() throws Exception
    {
        newPlayer();
        // The state is set only once the logos show, after the game has started and before the
        // menu reads the save.
        waitFor("the logos", () -> Integer.valueOf(5).equals(get("IntroMenuScreen", "mode")));
        // What an earlier game's save (the world's action 29) leaves in RMS: a saved game (progress
        // bit 1), the world's progress (bit 2) and four collected items
        set("GameState", "progressFlags", 3);
        set("GameState", "photoCount", 4);
        // Writes the state set above to RMS, so the menu reads it as a real save.
        call("GameState", "persist");
        leaveTitle(FIRE);

        choose(4);
        waitForNode(7);
        assertEquals(4, items(7).length);
        // The four photos sit two to a row: right moves one (0 to 1), down moves one row (1 to 3),
        // and down on the last row stays put.
        press(RIGHT);
        assertEquals(1, index());
        press(DOWN);
        assertEquals(3, index());
        press(DOWN);
        assertEquals(3, index());
        press(UP);
        press(LEFT);
        assertEquals(0, index());
        press(FIRE);
        waitForNode(8);
        // Opening a photo loads its sheets; moving to the next loads that one's sheet (7) and
        // releases the kitchen's (0).
        Object[] sheets = (Object[]) get("Sprite", "images");
        assertNotNull("Cheese's sheet", sheets[5]);
        assertNotNull("the kitchen's sheet", sheets[0]);
        press(RIGHT);
        waitFor("the second photo", () -> ((Object[]) get("Sprite", "images"))[7] != null);
        assertNull(((Object[]) get("Sprite", "images"))[0]);
        // Each right soft key goes one level back; the menu keeps the gallery entry highlighted.
        press(RIGHT_SOFT);
        waitForNode(7);
        press(RIGHT_SOFT);
        waitForNode(0);
        assertEquals(4, index());

        choose(0);
        waitForNode(1);
        assertEquals(0, index());
        // Bit 0x40000000 marks a hidden entry: with a saved game, entries 0 and 2 must show.
        for (int i : new int[] { 0, 2 })
            assertEquals("entry " + i + " hidden", 0, items(1)[i] & 0x40000000);
        press(FIRE);
        waitFor("the world", () -> "WorldScreen".equals(screen()));
        // 1 is the world's entry for Continue; a new game enters with 0.
        assertEquals(1, get("GameState", "worldEntry"));
    }
}
