package game;

import static game.GameDriver.*;

/** A small player of the sky run (Stage state 1): it jumps over the gaps and obstacles ahead. */
final class SkyRunBot
{
    private SkyRunBot()
    {
    }

    /**
     * Seeds the game's random numbers (MathUtil) on the drawn mode menu, so that the sky run's sections come in
     * one order that the bot runs through (0, 2, 4, 3): restarted at section 5's checkpoint, it is hit three times.
     */
    static void seedSections() throws Exception
    {
        waitFor("the mode menu drawn", () -> !(Boolean) get("GameState", "needsRedraw"));
        set("MathUtil", "seed", 3L);
    }

    /** A gap or an obstacle just ahead of the runner standing on the ground. */
    static boolean dangerAhead(Object stage) throws Exception
    {
        Object player = field(stage, "player");
        // Only a runner that is not falling can jump, so nothing is reported in the air.
        if (!field(player, "fallSpeed").equals(0))
            return false;
        int x = playerX();
        if (gapWithin(stage, x + 4, x + 20))
            return true;
        // an obstacle, unless the landing would be in a gap
        for (Object actor : (Object[]) field(stage, "actors"))
        {
            int type = (Integer) field(actor, "type");
            // Both positions drop 10 bits (divide by 1024). For an actor at 122880 (120 px) and a
            // runner at 100 px: 120 - 8 - 107 = 5, which is inside 0..23.
            int ahead = ((Integer) field(actor, "worldX") >> 10) - 8 - (x + 7);
            if ((type == 1 || type == 2) && (Boolean) field(actor, "armed") && ahead >= 0 && ahead < 24)
                return !gapWithin(stage, x + 30, x + 100);
        }
        return false;
    }

    private static boolean gapWithin(Object stage, int from, int to) throws Exception
    {
        // Only row 4 of the tile map is checked; tile 1 counts as ground and any other value as a
        // gap.
        int[] row = ((int[][]) field(stage, "tileMap"))[4];
        int columns = (Integer) field(stage, "columnCount");
        for (int x = from; x <= to; x += 4)
        {
            // Probing every 4 px: with a tile size of 16, x = 36 gives column 2.
            int column = x / (Integer) get("Stage", "tileSize");
            // Columns past the map's end count as ground, never as a gap.
            if (column < columns && row[column] != 1)
                return true;
        }
        return false;
    }

    static int playerX() throws Exception
    {
        return player("worldX") >> 10;
    }

    static int player(String name) throws Exception
    {
        return (Integer) field(field(get("Stage", "instance"), "player"), name);
    }
}
