package game;

import static game.GameDriver.*;
import static game.SkyRunBot.*;
import static game.WorldTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The sky run started from the adventure (action 125), won, and the story's answer back in the world. */
public class WorldMinigameTest
{
    @Test
    public void aSkyRunWonFromTheWorldIsAnsweredByTheStory() throws Exception
    {
        // the screen the sky run's layout is drawn for; then the story up to the minigame, as WorldTest plays it
        start("--resizableDevice", "240", "320");
        newGame();
        hear(BLOO);
        hear(CHEESE);
        for (int i = 0; i < 5; i++)
            hear(BLOO);
        // Bit 0x100 must be set and bit 0x1000 clear.
        waitFor("the search", () -> (scriptFlags() & 0x1100) == 0x100);
        press(RIGHT);
        waitFor("Cheese at the cupboard", () -> stop(CHEESE) == 4 && (Integer) field(actor(CHEESE), "highIndex") == 3);
        press(FIRE);
        hear(CHEESE);
        hear(BLOO);
        waitFor("the help", () -> (Boolean) get("WorldScreen", "dialogOpen"));
        press(RIGHT_SOFT);
        waitFor("the panels", () -> step() == 1 && Integer.valueOf(2).equals(get("WorldScreen", "selectState")));
        press(FIRE);
        for (int speaker : new int[] { CHEESE, CHEESE, CHEESE, BLOO, CHEESE, BLOO })
            hear(speaker);

        // mode 1, the sky run, played to its end
        waitFor("the mode menu", () -> "Stage".equals(screen()) && get("GameState", "menuItems") != null
            && ((int[]) get("GameState", "menuItems")).length == 3);
        // The seed must be set before FIRE starts the run, or the sections come in an order the
        // bot may not survive.
        seedSections();
        press(FIRE);
        waitFor("the sky run", () -> Integer.valueOf(1).equals(get("Stage", "state")));
        // A 150-second limit, so a bot that never finishes fails the test instead of looping
        // forever.
        long end = System.currentTimeMillis() + 150000;
        while ("Stage".equals(screen()))
        {
            assertTrue("the run ends", System.currentTimeMillis() < end);
            Object stage = get("Stage", "instance");
            // Between states the stage or its player can be null; both are checked before
            // dangerAhead reads their fields.
            if (stage != null && field(stage, "player") != null && dangerAhead(stage))
                press(UP);
            // Polling every 20 ms keeps a reaction to a hazard within about a frame or two.
            Thread.sleep(20);
        }
        waitFor("the adventure", () -> "WorldScreen".equals(screen()));
        // A win returns with entry 3 and mode 3. Leaving through the menu, as in WorldTest, gives
        // mode 1 and variable 3 = 13 instead of 8.
        assertEquals(3, get("GameState", "worldEntry"));
        assertEquals(3, get("GameState", "minigameMode"));
        waitFor("the answer", () -> says(BLOO) != null);
        assertEquals(8, var(3));
        assertEquals("You won the sky race!", hear(BLOO));
    }
}
