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
    private static int step = 4;   
       public static void loadResourcePack()
    {
        DataInputStream in = new DataInputStream(GameCanvas.getResourceStream("/res.dat"));
        try
        {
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
         public static final Image loadImage(String imageName, int frame)
    {   
        Image loadedImage = null;
        try
        {            
            byte[] pngData = null;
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
                for(int i = 0; i < resourceData.length && pngData == null; i++)
                {
                    if(resourceNames[i].equals(imageName))
                    {
                        pngData = resourceData[i];
                    }
                }

            }            
            loadedImage = null;
            if(pngData != null) 
            { // rebuild the PNG from the needed chunks and create the image
                byte[] cleanPng = stripChunks(pngData, frame - 1);
                loadedImage = Image.createImage(cleanPng, 0, cleanPng.length);
            }
        }
        catch(Exception e) { }
        return loadedImage;
    }

  private static byte[] stripChunks(byte[] pngData, int type)
    {   
        int off = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try
        {
            dos.write(pngData, off, 8); 
            off += 8;
            int codLen;
            do
            {
                int len = ByteUtil.readInt(pngData, off);
                off += 4;
                codLen = ByteUtil.readInt(pngData, off);
                if(codLen == 0x6a41566f + type && type >= 0)
                { // write the selected palette chunk out as PLTE
                    ByteUtil.writeInt(pngData, off, 0x504c5445);
                    dos.write(pngData, off - 4, len + 12);
                    ByteUtil.writeInt(pngData, off, 0x6a41566f + type);
                } else
                if(codLen == 0x504c5445 && type < 0 || codLen == 0x49484452 || codLen == 0x49444154 || codLen == 0x74524e53 || codLen == 0x49454e44)
                {
                    dos.write(pngData, off - 4, len + 12);
                }
                off += len + 4;
                off += 4;
            } while(codLen != 0x49454e44);
        }
        catch(Exception e) { }    
        return bos.toByteArray();
    }

 public static void loadImageTable()
    {
        try
        {
            InputStream is = (new StringBuffer()).getClass().getResourceAsStream("/IMGZ");
            DataInputStream dis = new DataInputStream(is);
            imageCount = dis.readUnsignedByte();
            imageSizes = new int[imageCount];
            imageNames = new String[imageCount];
            byte buf[] = new byte[4];
            for(int i = 0; i < imageCount; i++)
            {
                dis.readFully(buf);
                String name = new String(buf);
                imageNames[i] = name;
                imageSizes[i] = dis.readUnsignedShort() ;
            }

            dis.close();
        }
        catch(Exception e) { }
    }

        private static SpriteSheet loadSpriteData(String imageName, Image img, int frame)
    {
        SpriteSheet spr = new FlippableSprite();
        ((FlippableSprite)spr).loadSequence(imageName, null, frame);
        return spr;
    }

        public static final SpriteSheet loadSprite(String imageName)
    {
        return loadSpriteData(imageName, null, 0);
    }
public static final SpriteSheet loadSpriteVariant(String imageName, int frame)
    {
        return loadSpriteData(imageName, null, frame);
    }
 public static final void drawGradient(boolean vertical, int x, int y, int w, int h, int colorStart, int colorEnd)
    {
        int pos = 0;
        int num = step;
        int c1 = colorEnd;
        int c2 = colorStart;
        int l = h;
        int r = w;
        int t = y;
        int b = x;
        // the gradient is always drawn top to bottom
        boolean f = true;

        int r1 = c2 >> 16;
        int g1 = c2 >> 8 & 0xff;
        int b1 = c2 & 0xff;
        int r2 = r1 - (c1 >> 16); 
        int g2 = g1 - (c1 >> 8 & 0xff);
        int b2 = b1 - (c1 & 0xff);
        int max = 1 + (f ? h : r);
        if(max <= 0) { return ; }
        while(pos <= max) 
        {
            int r3 = r1 - r2 * pos / max; 
            int g3 = g1 - g2 * pos / max; 
            int b3 = b1 - b2 * pos / max;
            r3 &= 0xff; 
            g3 &= 0xff;
            b3 &= 0xff;
            GameCanvas.g.setColor(r3 << 16 | g3 << 8 | b3);
            if(f)
                GameCanvas.g.fillRect(b, t + pos, r, num);
            else
                GameCanvas.g.fillRect(b + pos, t, num, l);
            pos += num;
        }
        if(pos > max)
        {
            if(f)
                GameCanvas.g.fillRect(b, t + max, r, num);
            else
                GameCanvas.g.fillRect(b + max, t, num, l);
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

        public static final void drawFrame(int x, int y, int w, int h, SpriteSheet spr, int frame, int color)
    {
        int fw = spr.pieceWidth[frame];
        int fh = spr.pieceHeight[frame];
        int w2 = fw << 1;
        int h2 = fh << 1;
        GameCanvas.g.setClip(0, 0, ByteUtil.screenWidth, ByteUtil.screenHeight);

        spr.onStep(x, y, frame);
        spr.onStep((x + w) - fw, y, frame + 1);
        spr.onStep(x, (y + h) - fh, frame + 2);
        spr.onStep((x + w) - fw, (y + h) - fh, frame + 3);
        tileRegion(x + fw, y, w - w2, fh, spr, frame + 4);
        tileRegion(x + fw, (y + h) - fh, w - w2, fh, spr, frame + 5);
        tileRegion(x, y + fh, fw, h - h2, spr, frame + 6);
        tileRegion((x + w) - fw, y + fh, fw, h - (fh << 1), spr, frame + 7);
        GameCanvas.g.setColor(color);
        GameCanvas.g.fillRect(x + fw, y + fh, w - w2, h - h2);
    }


    private static void tileRegion(int x, int y, int w, int h, SpriteSheet spr, int frame)
    {
        int clipX = GameCanvas.g.getClipX();
        int clipY = GameCanvas.g.getClipY();
        int clipW = GameCanvas.g.getClipWidth();
        int clipH = GameCanvas.g.getClipHeight();
        int ix = x;
        int iy = y;
        int x2 = x + w;
        int y2 = y + h;
        int rw = spr.pieceWidth[frame];
        int rh = spr.pieceHeight[frame];
        while(iy < y2) 
        {
            while(ix < x2) 
            {
                GameCanvas.g.clipRect(x, y, w, h);
                spr.onStep(ix, iy, frame);
                ix += rw;
            }
            ix = x;
            iy += rh;
        }
        GameCanvas.g.setClip(clipX, clipY, clipW, clipH);
    }
}
