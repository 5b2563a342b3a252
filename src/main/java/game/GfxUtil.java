/*
 * Loads images and draws common shapes. Image bytes come from the pack that loadResourcePack holds
 * in memory or, when no pack was loaded, from a separate /<name>.png resource; either way
 * stripChunks rebuilds the PNG, keeping only needed chunks and for a variant swapping in an
 * alternate palette, before Image.createImage decodes it. The drawing helpers paint through
 * GameCanvas.g: a banded gradient, a full-screen clear and a framed box built from eight sprite
 * pieces whose edges tileRegion fills. loadImageTable separately reads a name and size list from
 * /IMGZ.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GfxUtil
{
    private static byte resourceData[][];
    private static String resourceNames[];
    public static int imageCount;
    public static int[] imageSizes;
    public static String[] imageNames;
    /**
     * Height in pixels of each colour band drawn by drawGradient.
     */
    private static int bandSize = 4;   
       public static void loadResourcePack()
    {
        // Pack layout: a one-byte file count, then per file a 4-byte name, a size int and an
        // offset int, then the file bodies back to back in header order.
        DataInputStream in = new DataInputStream(GameCanvas.getResourceStream("/res.dat"));
        try
        {
            // in.read returns one unsigned byte, so a pack lists at most 255 files.
            int fileCount = in.read();
            resourceNames = new String[fileCount];
            int[] offsets = new int[fileCount];
            int[] sizes = new int[fileCount];
            byte buf[] = new byte[4];
            for(int i = 0; i < fileCount; i++)
            {
                in.readFully(buf);
                resourceNames[i] = new String(buf);
                sizes[i] = in.readInt();
                offsets[i] = in.readInt();
            }
            resourceData = new byte[fileCount][];
            for(int i = 0; i < fileCount; i++)
            {
                resourceData[i] = new byte[sizes[i]];
                in.readFully(resourceData[i]);
            }
            in.close();
        }
        catch (IOException e)
        {
        }
    }
         public static final Image loadImage(String imageName, int variant)
    {   
        Image loadedImage = null;
        try
        {            
            byte[] pngData = null;
            // A null table means no pack is loaded, so the PNG is read byte by byte from
            // /<imageName>.png.
            if(resourceData == null)
            {
                StringBuffer path = new StringBuffer();
                path.append("/"); 
                path.append(imageName); 
                path.append(".png");
                InputStream is = GameCanvas.getResourceStream(path.toString());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try
                {
                    for(int b = is.read(); b >= 0; b = is.read())
                        bos.write(b);
                }
                finally
                {
                    is.close();
                }
                pngData = bos.toByteArray();
            } else
            {
                // Linear search on the 4-character name; the first match ends the loop.
                for(int i = 0; i < resourceData.length && pngData == null; i++)
                {
                    if(resourceNames[i].equals(imageName))
                    {
                        pngData = resourceData[i];
                    }
                }

            }            
            if(pngData != null) 
            { // rebuild the PNG from the needed chunks and create the image
                // Variant 0 gives palette index -1, which keeps the file's own PLTE; variant n
                // selects alternate palette n - 1. Any exception, including a missing resource,
                // returns null.
                byte[] cleanPng = stripChunks(pngData, variant - 1);
                loadedImage = Image.createImage(cleanPng, 0, cleanPng.length);
            }
        }
        catch(Exception e) { }
        return loadedImage;
    }

  /**
   * Copies the 8-byte PNG signature, then walks chunks laid out as length, type, data and CRC,
   * copying whole chunks of length + 12 bytes for IHDR, IDAT, tRNS and IEND and dropping every
   * other type except the palette chosen below.
   */
  private static byte[] stripChunks(byte[] pngData, int paletteIndex)
    {   
        int off = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try
        {
            dos.write(pngData, off, 8); 
            off += 8;
            int chunkType;
            do
            {
                int chunkLength = ByteUtil.readInt(pngData, off);
                off += 4;
                chunkType = ByteUtil.readInt(pngData, off);
                // Alternate palettes use a type code of a fixed base plus their index, so
                // paletteIndex 1 matches base + 1; its type field is rewritten to PLTE only for
                // the copy and then restored, since pngData may be the pack buffer reused by later
                // loads.
                if(chunkType == 0x6a41566f + paletteIndex && paletteIndex >= 0)
                { // write the selected palette chunk out as PLTE
                    ByteUtil.writeInt(pngData, off, 0x504c5445);
                    dos.write(pngData, off - 4, chunkLength + 12);
                    ByteUtil.writeInt(pngData, off, 0x6a41566f + paletteIndex);
                } else
                if(chunkType == 0x504c5445 && paletteIndex < 0 || chunkType == 0x49484452 || chunkType == 0x49444154 || chunkType == 0x74524e53 || chunkType == 0x49454e44)
                {
                    dos.write(pngData, off - 4, chunkLength + 12);
                }
                // Skips the data and CRC to land on the next length field.
                off += chunkLength + 4;
                off += 4;
            } while(chunkType != 0x49454e44);
        }
        catch(Exception e) { }    
        // The walk ends after IEND; a truncated buffer throws out of the loop and the bytes copied
        // so far are returned.
        return bos.toByteArray();
    }

 public static void loadImageTable()
    {
        try
        {
            // Layout is an unsigned byte count, then per entry a 4-byte name and an unsigned
            // 16-bit size; a failure leaves the arrays filled as far as reading got.
            InputStream is = (new StringBuffer()).getClass().getResourceAsStream("/IMGZ");
            DataInputStream dis = new DataInputStream(is);
            imageCount = dis.readUnsignedByte();
            imageSizes = new int[imageCount];
            imageNames = new String[imageCount];
            byte buf[] = new byte[4];
            for(int i = 0; i < imageCount; i++)
            {
                dis.readFully(buf);
                imageNames[i] = new String(buf);
                imageSizes[i] = dis.readUnsignedShort() ;
            }

            dis.close();
        }
        catch(Exception e) { }
    }

        private static SpriteSheet loadSpriteData(String imageName, Image img, int variant)
    {
        // Every sheet is a FlippableSprite that loads its sequence from imageName with the given
        // variant; loadSprite passes variant 0.
        SpriteSheet spr = new FlippableSprite();
        spr.loadSequence(imageName, null, variant);
        return spr;
    }

        public static final SpriteSheet loadSprite(String imageName)
    {
        return loadSpriteData(imageName, null, 0);
    }
public static final SpriteSheet loadSpriteVariant(String imageName, int variant)
    {
        return loadSpriteData(imageName, null, variant);
    }
 /**
  * Fills a box with bands from colorStart toward colorEnd, each channel at offset pos being start
  * - (start - end) * pos / max with max = h + 1. For h = 10, bands start at 0, 4 and 8, the loop
  * leaves pos at 12, and one extra band at y + 11 repeats the last colour, so rows y to y + 14 are
  * painted.
  */
 public static final void drawGradient(boolean vertical, int x, int y, int w, int h, int colorStart, int colorEnd)
    {
        int pos = 0;
        // the gradient is always drawn top to bottom
        boolean topToBottom = true;

        int startR = colorStart >> 16;
        int startG = colorStart >> 8 & 0xff;
        int startB = colorStart & 0xff;
        int deltaR = startR - (colorEnd >> 16); 
        int deltaG = startG - (colorEnd >> 8 & 0xff);
        int deltaB = startB - (colorEnd & 0xff);
        int max = 1 + (topToBottom ? h : w);
        if(max <= 0) { return ; }
        while(pos <= max) 
        {
            int red = startR - deltaR * pos / max; 
            int green = startG - deltaG * pos / max; 
            int blue = startB - deltaB * pos / max;
            // Masking keeps each channel in 0..255 before packing the RGB value.
            red &= 0xff; 
            green &= 0xff;
            blue &= 0xff;
            GameCanvas.g.setColor(red << 16 | green << 8 | blue);
            if(topToBottom)
                GameCanvas.g.fillRect(x, y + pos, w, bandSize);
            else
                GameCanvas.g.fillRect(x + pos, y, bandSize, h);
            pos += bandSize;
        }
        if(pos > max)
        {
            if(topToBottom)
                GameCanvas.g.fillRect(x, y + max, w, bandSize);
            else
                GameCanvas.g.fillRect(x + max, y, bandSize, h);
        }
    }

    public static final void clearScreen(int color)
    {
        GameCanvas.g.setColor(color);
        GameCanvas.g.setClip(0, 0, ByteUtil.screenWidth, ByteUtil.screenHeight);
        GameCanvas.g.fillRect(0, 0, ByteUtil.screenWidth, ByteUtil.screenHeight);
    }

    public static final void resetClip()    {
        GameCanvas.g.setClip(0, 0, ByteUtil.screenWidth, ByteUtil.screenHeight);
    }

        /**
         * Draws a nine-patch box: pieces piece to piece + 3 are the top-left, top-right,
         * bottom-left and bottom-right corners, piece + 4 to piece + 7 tile the top, bottom, left
         * and right edges, and the interior is filled with color. Edges are inset by the first
         * piece's size, so w and h need to be at least twice its width and height.
         */
        public static final void drawFrame(int x, int y, int w, int h, SpriteSheet spr, int piece, int color)
    {
        int fw = spr.pieceWidth[piece];
        int fh = spr.pieceHeight[piece];
        int w2 = fw << 1;
        int h2 = fh << 1;
        GameCanvas.g.setClip(0, 0, ByteUtil.screenWidth, ByteUtil.screenHeight);

        spr.drawPieceWithOffset(x, y, piece);
        spr.drawPieceWithOffset((x + w) - fw, y, piece + 1);
        spr.drawPieceWithOffset(x, (y + h) - fh, piece + 2);
        spr.drawPieceWithOffset((x + w) - fw, (y + h) - fh, piece + 3);
        tileRegion(x + fw, y, w - w2, fh, spr, piece + 4);
        tileRegion(x + fw, (y + h) - fh, w - w2, fh, spr, piece + 5);
        tileRegion(x, y + fh, fw, h - h2, spr, piece + 6);
        tileRegion((x + w) - fw, y + fh, fw, h - (fh << 1), spr, piece + 7);
        GameCanvas.g.setColor(color);
        GameCanvas.g.fillRect(x + fw, y + fh, w - w2, h - h2);
    }


    /**
     * Covers the region row by row with copies of one piece from its top-left corner, clipping
     * each draw to the region so the last row and column are cut, then restores the caller's clip;
     * clipRect only narrows the clip, so parts outside the current clip stay hidden.
     */
    private static void tileRegion(int x, int y, int w, int h, SpriteSheet spr, int piece)
    {
        int clipX = GameCanvas.g.getClipX();
        int clipY = GameCanvas.g.getClipY();
        int clipW = GameCanvas.g.getClipWidth();
        int clipH = GameCanvas.g.getClipHeight();
        int ix = x;
        int iy = y;
        int x2 = x + w;
        int y2 = y + h;
        int rw = spr.pieceWidth[piece];
        int rh = spr.pieceHeight[piece];
        while(iy < y2) 
        {
            while(ix < x2) 
            {
                GameCanvas.g.clipRect(x, y, w, h);
                spr.drawPieceWithOffset(ix, iy, piece);
                ix += rw;
            }
            ix = x;
            iy += rh;
        }
        GameCanvas.g.setClip(clipX, clipY, clipW, clipH);
    }
}
