package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws 20x18 icons, taken from a 2x2 sheet, in the bottom screen corners.
 */
public final class Cursor {

    private static Image cursorImage;
    public static int[]  cursorState;

    public static void load(String resource) {
        if (cursorState == null) {
            cursorState   = new int[2];
            cursorState[1] = -1;
            cursorState[0] = -1;
        }
        if (cursorImage == null) {
            cursorImage = GfxUtil.loadImage(resource, 0);
        }
    }

    /** Clears the first state entry and sets the second to {@code region}; {@code type} is unused. */
    public static final void setCursor(int type, int region) {
        cursorState[0] = -1;
        cursorState[1] = region;
    }

    public static final void drawCursors(Graphics g, int iconState1, int iconState2) {
        if (iconState1 >= 0) {
            drawCursor(g, iconState1, 2, ByteUtil.screenHeight - 18 - 2);
        }
        if (iconState2 >= 0) {
            drawCursor(g, iconState2, ByteUtil.screenWidth - 20 - 2, ByteUtil.screenHeight - 18 - 2);
        }
    }

    private static void drawCursor(Graphics g, int iconState, int x, int y) {
        g.setClip(x, y, 20, 18);
        g.drawImage(cursorImage, x - 20 * (iconState & 1),
                                  y - 18 * (iconState >> 1), 0);
    }
}
