/*
 * Loads a sheet's cut-out pieces and its animations from the "/IMGZ" resource, then measures and
 * draws frames built from those pieces and from primitive shapes. loadSequence fills the piece
 * table and the per-animation part tables. frameAt turns a time into a frame index and stores the
 * clamped time, which drawFrameWithFlags later uses to interpolate part positions, so frameAt must
 * run before an interpolated animation is drawn. All drawing goes to the static Graphics set by
 * setGraphics. Shapes are drawn here, while image pieces go to the drawPiece hooks, which do
 * nothing in this class.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
    /**
     * X of each piece, from column 1 of the piece table; y, width and height follow from columns 2
     * to 4.
     */
    public short[] pieceX;

    public short[] pieceY;

    public short[] pieceWidth;

    public short[] pieceHeight;

    /**
     * Signed per-piece offsets from columns 5 and 6, which stay zero when format bit 4 is clear.
     */
    public short[] pieceOffsetX;

    public short[] pieceOffsetY;

    /**
     * Per-piece flags, which are zero unless format bit 2 is set; flag bit 2 swaps the piece's
     * width and height when frame bounds are measured.
     */
    public byte[] pieceFlags;

    /**
     * For each animation, frame and part, this holds the part's x position, or its index into
     * shapes when the part is a shape.
     */
    public short[][][] partX;

    /**
     * Length of each animation in time units; frameAt wraps or clamps times against it.
     */
    public int[] animationLength;

    public int animationCount;

    /**
     * Matching y positions, or the 24-bit colour for a shape part, which is why this table is int
     * rather than short.
     */
    public int[][][] partY;

    public int[] frameCount;

    private int pieceCount;

    /**
     * Next free slot in shapes during loading; each shape part stores this value in partX as its
     * index.
     */
    private short shapeCount;

    /**
     * Parameters of every shape part: four values for lines and rectangles, five for arcs and six
     * for triangles.
     */
    private int[][] shapes;

    /**
     * True for animations with at least one shape part, which sends drawing through the per-part
     * type check.
     */
    private boolean[] hasShapes;

    private boolean[] looping;

    private boolean[] interpolated;

    private boolean[] hasOffsets;

    private boolean[] mirrored;

    /**
     * An alias animation has no frame data of its own and borrows the frames of the animation at
     * aliasTarget.
     */
    private boolean[] isAlias;

    private int[] aliasTarget;

    /**
     * Time units per frame, computed as length / frameCount + 1.
     */
    private int[] frameDuration;

    private int[] partsPerFrame;

    /**
     * Piece index of each part, or a negative shape type from -1 to -6.
     */
    private short[][][] partPiece;

    /**
     * Extra per-part offsets, which are allocated only for animations with flag 0x20 and are null
     * otherwise.
     */
    private short[][][] partOffsetX;

    private short[][][] partOffsetY;

    /**
     * Clamped time from the latest frameAt call, shared by every animation of this sheet.
     */
    private int currentTime;

    protected static Graphics graphics;

    /**
     * Finds the image's entry by name to get its byte offset into /IMGZ; when several names match,
     * the last one wins. It then loads the image if none was given, passes it to onImageSet and
     * parses the piece table and the animations. Any exception ends loading silently, leaving the
     * tables filled only as far as parsing reached.
     */
    public final void loadSequence(String fileName, Image image, int variant)
    {
        int imageIndex = -1;
        for (int i = 0; i < GfxUtil.imageCount; i++)
        {
            if (GfxUtil.imageNames[i].equals(fileName))
            {
                imageIndex = i;
            }
        }
        try
        {
            if (image == null)
            {
                image = GfxUtil.loadImage(fileName, variant);
            }
            onImageSet(image);
            // The absolute path can be opened through any class object, and this image's data
            // starts imageSizes[imageIndex] bytes in.
            InputStream resource = new StringBuffer().getClass().getResourceAsStream("/IMGZ");
            DataInputStream in = new DataInputStream(resource);
            in.skipBytes(GfxUtil.imageSizes[imageIndex]);
            // Format bit 1 widens columns 1 to 6 to shorts, bit 2 means a flags column is stored,
            // and bit 4 means the two offset columns are stored.
            formatFlags = in.readUnsignedByte();
            pieceCount = in.readUnsignedByte();
            pieceX = new short[pieceCount];
            pieceY = new short[pieceCount];
            pieceWidth = new short[pieceCount];
            pieceHeight = new short[pieceCount];
            pieceOffsetX = new short[pieceCount];
            pieceOffsetY = new short[pieceCount];
            pieceFlags = new byte[pieceCount];
            // Piece table is stored column by column: flags, x, y, width, height, offset x, offset y
            for (int column = 0; column < 7; column++)
            {
                // Without format bit 2 the flags column is absent, and every piece keeps flags 0.
                if ((formatFlags & 2) == 0 && column == 0)
                {
                    continue;
                }
                // Without bit 4 the offset columns are absent, so reading stops after the height
                // column.
                if ((formatFlags & 4) == 0 && column >= 5)
                {
                    break;
                }
                for (int piece = 0; piece < pieceCount; piece++)
                {
                    short value;
                    // The flags column is always one unsigned byte. Positions and sizes are
                    // unsigned bytes (0 to 255) and offsets are signed bytes (-128 to 127), unless
                    // bit 1 makes them shorts.
                    if ((formatFlags & 1) != 0 && column != 0)
                    {
                        value = in.readShort();
                    } else
                    if (column < 5)
                    {
                        value = (short)in.readUnsignedByte();
                    } else
                    {
                        value = in.readByte();
                    }
                    if (column == 0)
                    {
                        pieceFlags[piece] = (byte)value;
                    } else
                    if (column == 1)
                    {
                        pieceX[piece] = value;
                    } else
                    if (column == 2)
                    {
                        pieceY[piece] = value;
                    } else
                    if (column == 3)
                    {
                        pieceWidth[piece] = value;
                    } else
                    if (column == 4)
                    {
                        pieceHeight[piece] = value;
                    } else
                    if (column == 5)
                    {
                        pieceOffsetX[piece] = value;
                    } else
                    if (column == 6)
                    {
                        pieceOffsetY[piece] = value;
                    }
                }

            }

            // The shape table size comes first and then the animation count; shapes fill in the
            // order they appear across all animations.
            shapes = new int[in.readUnsignedByte()][];
            animationCount = in.readUnsignedByte();
            looping = new boolean[animationCount];
            interpolated = new boolean[animationCount];
            mirrored = new boolean[animationCount];
            hasShapes = new boolean[animationCount];
            hasOffsets = new boolean[animationCount];
            isAlias = new boolean[animationCount];
            aliasTarget = new int[animationCount];
            frameDuration = new int[animationCount];
            animationLength = new int[animationCount];
            partsPerFrame = new int[animationCount];
            frameCount = new int[animationCount];
            partPiece = new short[animationCount][][];
            partX = new short[animationCount][][];
            partY = new int[animationCount][][];
            partOffsetX = new short[animationCount][][];
            partOffsetY = new short[animationCount][][];
            for (int anim = 0; anim < animationCount; anim++)
            {
                // Animation flag bits: 1 wide positions, 2 looping, 4 mirrored, 8 interpolated,
                // 0x10 alias, 0x20 per-part offsets.
                int animFlags = in.readUnsignedByte();
                boolean wide = (animFlags & 1) != 0;
                looping[anim] = (animFlags & 2) != 0;
                mirrored[anim] = (animFlags & 4) != 0;
                interpolated[anim] = (animFlags & 8) != 0;
                isAlias[anim] = (animFlags & 0x10) != 0;
                hasOffsets[anim] = (animFlags & 0x20) != 0;
                if (!isAlias[anim])
                {
                    animationLength[anim] = in.readUnsignedShort();
                    partsPerFrame[anim] = in.readUnsignedByte();
                    frameCount[anim] = in.readUnsignedByte();
                    // The +1 keeps the last tick inside the frame range. For example, length 10
                    // with 3 frames gives duration 4, so tick 9 maps to frame 2, where a duration
                    // of 3 would give frame 3.
                    frameDuration[anim] = animationLength[anim] / frameCount[anim] + 1;
                } else
                {
                    aliasTarget[anim] = in.readUnsignedByte();
                }
                // Alias entries stop here, and their part tables stay null.
                if (isAlias[anim])
                {
                    continue;
                }
                partPiece[anim] = new short[frameCount[anim]][];
                partX[anim] = new short[frameCount[anim]][];
                partY[anim] = new int[frameCount[anim]][];
                if (hasOffsets[anim])
                {
                    partOffsetX[anim] = new short[frameCount[anim]][];
                    partOffsetY[anim] = new short[frameCount[anim]][];
                }
                for (int frame = 0; frame < frameCount[anim]; frame++)
                {
                    partPiece[anim][frame] = new short[partsPerFrame[anim]];
                    partX[anim][frame] = new short[partsPerFrame[anim]];
                    partY[anim][frame] = new int[partsPerFrame[anim]];
                    if (hasOffsets[anim])
                    {
                        partOffsetX[anim][frame] = new short[partsPerFrame[anim]];
                        partOffsetY[anim][frame] = new short[partsPerFrame[anim]];
                    }
                    for (int part = 0; part < partsPerFrame[anim]; part++)
                    {
                        partPiece[anim][frame][part] = (short)in.readUnsignedByte();
                        // Values from 250 up mark a primitive shape instead of an image piece
                        if (partPiece[anim][frame][part] >= 250)
                        {
                            hasShapes[anim] = true;
                            // Turns 250..255 into -6..-1 as drawShape uses them: -1 line, -2
                            // rectangle outline, -3 filled rectangle, -4 filled triangle, -5 arc
                            // outline, -6 filled arc.
                            partPiece[anim][frame][part] = (short)-(256 - partPiece[anim][frame][part]);
                            // A shape part keeps its shape index in partX and its colour in partY,
                            // read as three bytes from high to low.
                            partX[anim][frame][part] = shapeCount;
                            partY[anim][frame][part] = (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
                            if (partPiece[anim][frame][part] == -5 || partPiece[anim][frame][part] == -6)
                            {
                                shapes[shapeCount] = new int[5];
                            } else
                            if (partPiece[anim][frame][part] == -4)
                            {
                                shapes[shapeCount] = new int[6];
                            } else
                            {
                                shapes[shapeCount] = new int[4];
                            }
                            for (int value = 0; value < shapes[shapeCount].length; value++)
                            {
                                // The colour's lowest bit picks the parameter width: signed bytes
                                // when it is 0 and shorts when it is 1.
                                shapes[shapeCount][value] = (partY[anim][frame][part] & 1) == 0 ? in.readByte() : in.readShort();
                            }

                            shapeCount++;
                            // Shape parts carry no per-part offsets, even in animations that have
                            // the offset flag.
                            continue;
                        }
                        // The wide flag reads positions as shorts instead of signed bytes.
                        if (wide)
                        {
                            partX[anim][frame][part] = in.readShort();
                        } else
                        {
                            partX[anim][frame][part] = in.readByte();
                        }
                        if (wide)
                        {
                            partY[anim][frame][part] = in.readShort();
                        } else
                        {
                            partY[anim][frame][part] = in.readByte();
                        }
                        if (!hasOffsets[anim])
                        {
                            continue;
                        }
                        // Offsets are always single signed bytes.
                        partOffsetX[anim][frame][part] = in.readByte();
                        partOffsetY[anim][frame][part] = in.readByte();
                    }

                }

            }

            in.close();
        }
        catch (Exception exception) { }
    }

    /**
     * Hook that receives the sheet image before parsing starts; it does nothing in this class.
     */
    protected void onImageSet(Image image)
    {
    }

    /**
     * Returns one frame's box as {minX, minY, maxX, maxY} relative to the drawing origin, grown
     * over every part. A frame with no parts returns the starting values unchanged. The animation
     * index is used as given, with no alias lookup, and per-part offsets are not added.
     */
    public final int[] getBounds(int anim, int frame)
    {
        int[] bounds = new int[4];
        // Starting values lie far outside any stored coordinate, so the first part sets all four
        // edges.
        bounds[0] = 0xffffff;
        bounds[1] = 0xffffff;
        bounds[2] = -16777215;
        bounds[3] = -16777215;
        short[] xs = partX[anim][frame];
        int[] ys = partY[anim][frame];
        for (int part = 0; part < partsPerFrame[anim]; part++)
        {
            short piece = partPiece[anim][frame][part];
            if (piece >= 0)
            {
                // Piece flag bit 2 swaps width and height, so a 10 by 30 piece at (4,5) reaches
                // (34,15) instead of (14,35).
                if ((pieceFlags[piece] & 2) == 0)
                {
                    if (xs[part] < bounds[0])
                    {
                        bounds[0] = xs[part];
                    }
                    if (ys[part] < bounds[1])
                    {
                        bounds[1] = ys[part];
                    }
                    if (xs[part] + pieceWidth[piece] > bounds[2])
                    {
                        bounds[2] = xs[part] + pieceWidth[piece];
                    }
                    if (ys[part] + pieceHeight[piece] > bounds[3])
                    {
                        bounds[3] = ys[part] + pieceHeight[piece];
                    }
                } else
                {
                    if (xs[part] < bounds[0])
                    {
                        bounds[0] = xs[part];
                    }
                    if (ys[part] < bounds[1])
                    {
                        bounds[1] = ys[part];
                    }
                    if (xs[part] + pieceHeight[piece] > bounds[2])
                    {
                        bounds[2] = xs[part] + pieceHeight[piece];
                    }
                    if (ys[part] + pieceWidth[piece] > bounds[3])
                    {
                        bounds[3] = ys[part] + pieceWidth[piece];
                    }
                }
                continue;
            }
            int[] shape = shapes[xs[part]];
            int left = shape[0];
            int top = shape[1];
            int width = shape[2];
            int height = shape[3];
            int thirdX = 0;
            int thirdY = 0;
            if (piece == -4)
            {
                thirdX = shape[4];
                thirdY = shape[5];
            }
            // A line stores two end points, so its size is the end minus the start.
            if (piece == -1)
            {
                width -= left;
                height -= top;
            } else
            if (piece == -4)
            {
                // The triangle's box spans its three points.
                left = Math.min(shape[0], Math.min(shape[2], thirdX));
                top = Math.min(shape[1], Math.min(shape[3], thirdY));
                width = Math.max(shape[0], Math.max(shape[2], thirdX)) - left;
                height = Math.max(shape[1], Math.max(shape[3], thirdY)) - top;
            } else
            if (piece <= -5)
            { // arcs are stored by centre and radius
                // For example, centre (10,20) with radius 5 gives a 10 by 10 box starting at
                // (5,15); the stored fourth value is an angle, so it is replaced.
                left -= width;
                top -= width;
                width <<= 1;
                height = width;
            }
            // Rectangles (-2 and -3) keep their stored left, top, width and height.
            if (left < bounds[0])
            {
                bounds[0] = left;
            }
            if (top < bounds[1])
            {
                bounds[1] = top;
            }
            if (left + width > bounds[2])
            {
                bounds[2] = left + width;
            }
            if (top + height > bounds[3])
            {
                bounds[3] = top + height;
            }
        }

        return bounds;
    }

    /**
     * Sets the one Graphics shared by every sheet, which must be set before drawFrame or
     * drawFrameWithFlags is called.
     */
    public static void setGraphics(Graphics graphics)
    {
        SpriteSheet.graphics = graphics;
    }

    /**
     * Maps a time to a frame of anim after resolving an alias. Times past the end wrap for looping
     * animations and stick to the last tick otherwise. For example, with length 100 and duration
     * 26, time 130 loops to 30 and frame 1, or clamps to 99 and frame 3. The clamped time is kept
     * in currentTime, and any exception yields frame 0.
     */
    public final int frameAt(int anim, int time)
    {
        try
        {
            if (isAlias[anim])
            {
                anim = aliasTarget[anim];
            }
            if (time >= animationLength[anim])
            {
                if (looping[anim])
                {
                    time %= animationLength[anim];
                } else
                {
                    time = animationLength[anim] - 1;
                }
            }
            currentTime = time;
            return time / frameDuration[anim];
        }
        catch (Exception exception)
        {
            return 0;
        }
    }

    public final void drawFrame(int x, int y, int anim, int frame)
    {
        drawFrameWithFlags(x, y, anim, frame, 0);
    }

    /**
     * Draws one frame at (x, y). Flag bit 1 keeps the caller's clip; otherwise the clip is
     * replaced by a 4095-pixel square cornered at the untranslated origin. Flag bit 2 forces
     * mirroring. The mirror flag comes from anim before an alias is resolved, while all other data
     * comes from the target. Parts are drawn from last to first, so part 0 ends up on top.
     */
    public final void drawFrameWithFlags(int x, int y, int anim, int frame, int flags)
    {
        boolean flipped = mirrored[anim];
        if ((flags & 1) == 0)
        {
            graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), 4095, 4095);
        }
        if ((flags & 2) != 0)
        {
            flipped = true;
        }
        if (isAlias[anim])
        {
            anim = aliasTarget[anim];
        }
        short[] pieces = partPiece[anim][frame];
        short[] drawX = partX[anim][frame];
        int[] drawY = partY[anim][frame];
        if (interpolated[anim])
        {
            boolean withOffsets = hasOffsets[anim];
            short[] offsetX = null;
            short[] offsetY = null;
            if (withOffsets)
            {
                offsetX = partOffsetX[anim][frame];
                offsetY = partOffsetY[anim][frame];
            }
            int nextFrame;
            // After the last frame, the next frame is the first one when looping, or the last
            // frame itself, which holds the parts still.
            if ((nextFrame = frame + 1) >= frameCount[anim])
            {
                if (looping[anim])
                {
                    nextFrame = 0;
                } else
                {
                    nextFrame = frameCount[anim] - 1;
                }
            }
            short[] nextX = partX[anim][nextFrame];
            int[] nextY = partY[anim][nextFrame];
            // Parts are placed between this frame and the next one
            int timeInFrame = currentTime % frameDuration[anim];
            // Mirroring negates the x position and the x offset about x, while y is unchanged.
            if (flipped)
            {
                if (withOffsets)
                {
                    for (int part = partsPerFrame[anim]; --part >= 0;)
                    {
                        drawPieceMirrored(x - offsetX[part] - (drawX[part] + ((nextX[part] - drawX[part]) * timeInFrame) / frameDuration[anim]), y + offsetY[part] + (drawY[part] + ((nextY[part] - drawY[part]) * timeInFrame) / frameDuration[anim]), pieces[part]);
                    }

                } else
                {
                    for (int part = partsPerFrame[anim]; --part >= 0;)
                    {
                        drawPieceMirrored(x - (drawX[part] + ((nextX[part] - drawX[part]) * timeInFrame) / frameDuration[anim]), y + (drawY[part] + ((nextY[part] - drawY[part]) * timeInFrame) / frameDuration[anim]), pieces[part]);
                    }

                }
            } else
            if (withOffsets)
            {
                for (int part = partsPerFrame[anim]; --part >= 0;)
                {
                    drawPiece(x + offsetX[part] + (drawX[part] + ((nextX[part] - drawX[part]) * timeInFrame) / frameDuration[anim]), y + offsetY[part] + (drawY[part] + ((nextY[part] - drawY[part]) * timeInFrame) / frameDuration[anim]), pieces[part]);
                }

            } else
            {
                for (int part = partsPerFrame[anim]; --part >= 0;)
                {
                    drawPiece(x + (drawX[part] + ((nextX[part] - drawX[part]) * timeInFrame) / frameDuration[anim]), y + (drawY[part] + ((nextY[part] - drawY[part]) * timeInFrame) / frameDuration[anim]), pieces[part]);
                }

            }
            return;
        }
        // Shape parts pass partX as the shape index and partY as the colour, and they are drawn
        // unmirrored in both branches.
        if (hasShapes[anim])
        {
            if (flipped)
            {
                for (int part = partsPerFrame[anim] - 1; part >= 0; part--)
                {
                    if (pieces[part] < 0)
                    {
                        drawShape(pieces[part], drawX[part], drawY[part], x, y);
                    } else
                    {
                        drawPieceMirrored(x - drawX[part], y + drawY[part], pieces[part]);
                    }
                }

            } else
            {
                for (int part = partsPerFrame[anim] - 1; part >= 0; part--)
                {
                    if (pieces[part] < 0)
                    {
                        drawShape(pieces[part], drawX[part], drawY[part], x, y);
                    } else
                    {
                        drawPiece(x + drawX[part], y + drawY[part], pieces[part]);
                    }
                }

            }
            return;
        }
        if (flipped)
        {
            for (int part = partsPerFrame[anim] - 1; part >= 0; part--)
            {
                drawPieceMirrored(x - drawX[part], y + drawY[part], pieces[part]);
            }

            return;
        }
        for (int part = partsPerFrame[anim] - 1; part >= 0; part--)
        {
            drawPiece(x + drawX[part], y + drawY[part], pieces[part]);
        }

    }

    /**
     * Draws shape shapeIndex of a negative type in the given colour, translating by (x, y) for the
     * call. Values 0 to 3 are left, top, width and height for rectangles, and two end points for a
     * line. Triangles use all six values as three points. Arcs use centre x, centre y, radius,
     * start angle and arc angle.
     */
    private final void drawShape(int type, int shapeIndex, int color, int x, int y)
    {
        graphics.setColor(color);
        int left = shapes[shapeIndex][0];
        int top = shapes[shapeIndex][1];
        int width = shapes[shapeIndex][2];
        int height = shapes[shapeIndex][3];
        int extra = 0;
        int arcHeight = 0;
        if (type <= -4)
        {
            extra = shapes[shapeIndex][4];
        }
        if (type <= -5)
        {
            // Arcs are circular, so the vertical radius equals the horizontal one.
            arcHeight = width;
        } else
        if (type == -4)
        {
            // For a triangle, extra and arcHeight hold the third point.
            arcHeight = shapes[shapeIndex][5];
        }
        graphics.translate(x, y);
        // Arcs are stored by centre and radius
        if (type <= -5)
        {
            left -= width;
            top -= arcHeight;
            width <<= 1;
            arcHeight <<= 1;
        }
        if (type == -1)
        {
            graphics.drawLine(left, top, width, height);
        } else
        if (type == -3)
        {
            graphics.fillRect(left, top, width, height);
        } else
        if (type == -6)
        {
            graphics.fillArc(left, top, width, arcHeight, height, extra);
        } else
        if (type == -2)
        {
            graphics.drawRect(left, top, width, height);
        } else
        if (type == -5)
        {
            graphics.drawArc(left, top, width, arcHeight, height, extra);
        } else
        if (type == -4)
        {
            graphics.fillTriangle(left, top, width, height, extra, arcHeight);
        }
        // Undoing the translation keeps later drawing on this Graphics from being shifted.
        graphics.translate(-x, -y);
    }

    public void drawPieceWithOffset(int x, int y, int id)
    {
    }

    /**
     * Called for each image part with its final position; it does nothing in this class, so pieces
     * appear only when a subclass overrides it.
     */
    public void drawPiece(int x, int y, int piece)
    {
    }

    /**
     * Receives an x that is already mirrored, and is also empty here.
     */
    public void drawPieceMirrored(int x, int y, int piece)
    {
    }

    protected static final int TRANSFORM_MAP[] = {
        0, 2, 5, 7, 3, 1, 6, 4
    };

    /**
     * Format bits of the loaded sheet, as read by loadSequence.
     */
    protected int formatFlags;

}
