package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws 20x18 icons, taken from a sheet two icons wide, in the bottom screen corners.
 */
public final class Cursor {

    private static Image iconSheet;
    public static int[]  cursorState;

    public static void load(String resource) {
        if (cursorState == null) {
            cursorState   = new int[2];
            // -1 means no icon in that corner.
            cursorState[1] = -1;
            cursorState[0] = -1;
        }
        if (iconSheet == null) {
            iconSheet = GfxUtil.loadImage(resource, 0);
        }
    }

    /** Clears the left corner's icon and sets the right one to {@code rightIcon}; {@code type} is unused. */
    public static final void setCursor(int type, int rightIcon) {
        cursorState[0] = -1;
        cursorState[1] = rightIcon;
    }

    public static final void drawCursors(Graphics g, int leftIcon, int rightIcon) {
        // A negative index draws nothing; icons sit 2 pixels in from the edges.
        if (leftIcon >= 0) {
            drawIcon(g, leftIcon, 2, ByteUtil.screenHeight - 18 - 2);
        }
        if (rightIcon >= 0) {
            drawIcon(g, rightIcon, ByteUtil.screenWidth - 20 - 2, ByteUtil.screenHeight - 18 - 2);
        }
    }

    private static void drawIcon(Graphics g, int icon, int x, int y) {
        // The clip keeps all but one 20x18 cell of the sheet off screen.
        g.setClip(x, y, 20, 18);
        // Index picks column icon&1, row icon>>1; icon 3 shifts the sheet 20 left and 36 up.
        g.drawImage(iconSheet, x - 20 * (icon & 1),
                                  y - 18 * (icon >> 1), 0);
    }
}
