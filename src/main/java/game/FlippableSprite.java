package game;

import javax.microedition.lcdui.Image;

// A SpriteSheet that draws its pieces from a single image, supporting flipped pieces
public final class FlippableSprite extends SpriteSheet
{
    // The image (sprite sheet) used by this specific sprite
    private Image image;
    
    // Maps a piece's flip value (with the horizontal bit toggled) to a drawRegion transform
    private static final int[] MIRRORED_TRANSFORM_MAP = {0, 2, 6, 4, 3, 1, 5, 7};
    
    // Keeps the image the sheet was loaded with
    protected final void onImageSet(Image image)
    {
        this.image = image;
    }
    
    // Draws the piece specified by 'index' at the given position, less its stored offset
    public final void drawPieceWithOffset(int x, int y, int index)
    {
        // Apply the piece's offset when the sheet stores piece offsets (format flag 4)
        if ((formatFlags & 4) != 0)
        {
            // Shifts the piece up and left by its stored offset, e.g. offset (3, 5) draws at (x -
            // 3, y - 5). drawPiece never applies it.
            x -= pieceOffsetX[index];
            y -= pieceOffsetY[index];
        }
        
        // Draw the region with the piece's transform
        graphics.drawRegion(image, pieceX[index], pieceY[index], pieceWidth[index], pieceHeight[index],
        TRANSFORM_MAP[this.pieceFlags[index]], x, y, 0);
    }

    // Draws the piece specified by 'id' using the TOP_LEFT anchor point
    public final void drawPiece(int x, int y, int id)
    {
        // Renders the image region with the piece's transform
        graphics.drawRegion(image, pieceX[id], pieceY[id], pieceWidth[id], pieceHeight[id], 
        TRANSFORM_MAP[this.pieceFlags[id]], x, y, 0);
    }
    
    // Draws the piece specified by 'id' mirrored horizontally, using the TOP_LEFT anchor point
    public final void drawPieceMirrored(int x, int y, int id)
    {
        // Here x is the right edge: the mirrored piece is drawn so that it ends at x. A piece
        // rotated by 90 degrees is as wide on screen as its stored height.
        int xPos;
        
        // Check the rotation bit (bit 1)
        if((this.pieceFlags[id] & 0x02) != 0)
        {
            // If rotated 90 degrees, the piece's width is its height
            xPos = x - pieceHeight[id];
        }
        else
        {
            xPos = x - pieceWidth[id];
        }
        
        // Draw the region with the corresponding horizontal flip
        graphics.drawRegion(image, pieceX[id], pieceY[id], pieceWidth[id], pieceHeight[id],
        MIRRORED_TRANSFORM_MAP[this.pieceFlags[id] ^ 1], xPos, y, 0);
    }
}
