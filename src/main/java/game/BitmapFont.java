/*
 * Draws text with bitmap fonts. Each of five font slots holds an atlas image plus per-character
 * rectangles read from a .fnt resource, and drawing clips to one glyph's rectangle and blits the
 * atlas so that only that glyph shows. init must run before loadFont, which fills a slot and
 * selects it, and selectFont sets the line height used for line spacing. Long text goes through
 * wrapText, which splits it into the shared lines array and caches the result;
 * drawWrappedTextClipped then draws one page or scrolled window of those lines, and nextPage steps
 * through the pages. All state is static, so only one wrapped text is held at a time, and all
 * drawing goes to GameCanvas.g.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    /**
     * One atlas image per font slot. loadFont loads this many frames, though drawString only draws
     * from frame 0.
     */
    private static int[] frameCounts =
    {
        1, 1, 1, 1, 1
    };
    private static int[] starWidths;
    public static int[] lineHeights;
    public static int currentHeight;
    private static int fontIndex = 1;
    private static int reserved = 0;
    private static int[] glyphCounts;
    private static short[][] glyphX;
    private static short[][] glyphY;
    private static byte[][] glyphWidths;
    private static byte[][] glyphHeights;
    private static Image[][] glyphImages;
    /**
     * Wrapped lines of the current text. wrapText can fill at most these 150 slots, so text must
     * wrap to no more than 150 lines.
     */
    private static String[] lines = new String[150];
    private static StringBuffer lineBuffer = new StringBuffer();
    private static StringBuffer wordBuffer = new StringBuffer();
    private static int lineCount;
    /**
     * Page shown by drawWrappedTextClipped. nextPage advances it and clearLines resets it to 0.
     */
    private static int pageIndex;
    private static int pageHeight;
    /**
     * Together with wrappedText, this is the cache key that lets wrapText skip rewrapping.
     */
    private static int wrapWidth;
    /**
     * Vertical distance between wrapped lines, copied from the selected font's line height. Every
     * page calculation divides by it, so a font must be selected first.
     */
    private static int lineSpacing;
    private static int letterSpacing;
    private static int lastCharCount = -1;
    private static int lastWrapMark = -1;
    private static boolean wrapDone = false;
    private static String wrappedText;
    
    /**
     * Allocates the per-slot tables for five fonts. It must run before loadFont, and until it
     * does, selectFont returns without effect.
     */
    public static final void init()
    {
        glyphCounts = new int[5];
        glyphX = new short[5][];
        glyphY = new short[5][];
        glyphWidths = new byte[5][];
        glyphHeights = new byte[5][];
        glyphImages = new Image[5][];
        starWidths = new int[5];
        lineHeights = new int[5];
    }
    
    public static final void loadFont(int type)
    {
        // A slot that is already loaded returns at once, without reselecting the font.
        if (glyphImages[type] != null)
        {
            return;
        }
        glyphImages[type] = new Image[frameCounts[type]];
        
        for (int frame = 0; frame < frameCounts[type]; ++frame)
        {
            glyphImages[type][frame] = GfxUtil.loadImage((new StringBuffer("FON")).append(type).toString(), frame);
        }
        // The .fnt layout is one unsigned byte with the glyph count, then five unsigned bytes per
        // glyph: character code, atlas x, atlas y, width and height.
        DataInputStream dataStream = new DataInputStream((new StringBuffer()).getClass().getResourceAsStream((new StringBuffer("/FON")).append(type).append(".fnt").toString()));
        
        try
        {
            glyphCounts[type] = dataStream.readUnsignedByte();
            // Tables are indexed directly by character code. Characters without a record keep zero
            // width and height, and characters above 255 cannot be looked up.
            glyphX[type] = new short[256];
            glyphY[type] = new short[256];
            glyphWidths[type] = new byte[256];
            glyphHeights[type] = new byte[256];
            
            for (int glyphIdx = 0; glyphIdx < glyphCounts[type]; ++glyphIdx)
            {
                int ch = dataStream.readUnsignedByte();
                glyphX[type][ch] = (short)dataStream.readUnsignedByte();
                glyphY[type][ch] = (short)dataStream.readUnsignedByte();
                // The byte casts keep values from 0 to 127 as read; larger values read back
                // negative.
                glyphWidths[type][ch] = (byte)dataStream.readUnsignedByte();
                glyphHeights[type][ch] = (byte)dataStream.readUnsignedByte();
            }
            dataStream.close();
            // Metrics are taken from the '*' glyph
            starWidths[type] = glyphWidths[type][42];
            lineHeights[type] = glyphHeights[type][42];
        }
        catch (Exception ignored)
        {
        }
        
        // The font is selected even if reading failed, in which case the slot's metrics stay zero.
        selectFont(type);
    }
    
    public static void selectFont(int type)
    {
        if (starWidths == null)
        {
            return;
        }
        
        // Out-of-range slots fall back to font 1; for example, selectFont(7) selects font 1.
        if (type >= 5)
        {
            type = 1;
        }
        BitmapFont.fontIndex = type;
        
        currentHeight = lineHeights[BitmapFont.fontIndex];
        lineSpacing = lineHeights[BitmapFont.fontIndex];
    }
    
    /**
     * Sums the glyph widths of text in the selected font, without letterSpacing; with widths 6 and
     * 7, "AB" measures 13. Every character must be below 256.
     */
    public static final int measureWidth(String text)
    {
        byte[] widthTable = glyphWidths[BitmapFont.fontIndex];
        int totalWidth = 0;
        int i = text.length();
        
        while (i-- > 0)
            totalWidth += widthTable[text.charAt(i)];
        
        return totalWidth;
    }
    
    public static void setLetterSpacing(int spacing)
    {
        letterSpacing = spacing;
    }
    
    /**
     * Returns false when another page of the wrapped text remains and it has moved to it. Returns
     * true once the last page was showing, after clearing all wrap state. Example: with pageHeight
     * 60 and lineSpacing 12 a page holds 5 lines; for 12 lines, the calls at pageIndex 0 and 1
     * advance and return false, and the call at pageIndex 2 clears and returns true.
     */
    public static final boolean nextPage()
    {
        int linesPerPage = pageHeight / lineSpacing;
        int firstVisibleLine = linesPerPage * pageIndex;
        int lastVisibleLine = firstVisibleLine + linesPerPage;
        
        if (lastVisibleLine > lineCount)
        {
            lastVisibleLine = lineCount;
        }
        
        // Counts the characters on the current page. pageHeight and lineSpacing come from the last
        // drawWrappedTextClipped call, so that call must come first.
        int totalCharCount = 0;
        
        for (int i = firstVisibleLine; i < lastVisibleLine; ++i)
            totalCharCount += lines[i].length();
        
        int charCount = totalCharCount - 1;

        if (lastCharCount < charCount && lastCharCount != -1)
        {
            lastCharCount = charCount;
            return false;
        }

        int pageCapacity = pageHeight / lineSpacing;

        if (lineCount > pageCapacity && (pageIndex + 1) * pageCapacity < lineCount)
        {
            ++pageIndex;
            
            if (lastCharCount >= 0)
            {
                resetWrap();
            }
            return false;
        }
        
        clearLines();
        return true;
    }
    
    /**
     * Drops every wrapped line and resets the page and wrappedText, so the next wrapText call
     * rewraps even for the same string.
     */
    private static final void clearLines()
    {
        for (int i = 0; i < lines.length; ++i)
            lines[i] = null;
        
        lineBuffer.delete(0, lineBuffer.length());
        wordBuffer.delete(0, wordBuffer.length());
        lineCount = 0;
        pageIndex = 0;
        wrappedText = null;
        resetWrap();
    }
    
    private static final void resetWrap()
    {
        lastCharCount = -1;
        lastWrapMark = -1;
    }
    
    public static final boolean drawWrappedText(String text, int x, int y, int width, int height, int align)
    {
        return drawWrappedTextClipped(text, x, y, width, height, 0, align);
    }
    
    /**
     * Wraps text to width, reusing the cached wrap when it can, and draws the lines visible in a
     * box height pixels tall whose top is y, shifted up by scrollOffset pixels. Returns true once
     * scrollOffset is past the bottom of the whole text, which lets a caller end a scroll.
     */
    public static final boolean drawWrappedTextClipped(String text, int x, int y, int width, int height, int scrollOffset, int align)
    {
        int nLines;
        int pageLines;
        int lastIdx;
        int startIdx;
        
        if (text == null)
            return false;
        
        wrapText(text, width);
        pageHeight = height;
        wrapWidth = width;

        pageLines = pageHeight / lineSpacing;

        if (pageIndex > 0)
        {
            scrollOffset = lineSpacing * pageLines * pageIndex;
        }

        if (scrollOffset >= 0)
        {
            startIdx = scrollOffset / lineSpacing;
        }
        else
        {
            startIdx = 0;
        }

        // A nonzero offset on page 0 draws two lines past the page, so the bottom of the box stays
        // filled when the offset is not a multiple of lineSpacing.
        lastIdx = startIdx + pageLines + ((scrollOffset == 0 || pageIndex != 0) ? 0 : 2);
        
        if (lastIdx > lineCount)
        {
            lastIdx = lineCount;
        }
        // Align flags: 1 horizontal center, 2 right, 4 vertical center, 0x10 clip to the box
        if (align > 0)
        {
            if ((align & 1) != 0)
            {
                // drawString still receives bit 1, so adding half the box width gives it the box
                // centre to centre each line on.
                x += width>>1;
            }
            else if ((align & 2) != 0)
            {
                // Moves x to the box's right edge, where drawString ends each right-aligned line.
                x += width;
            }
            if ((align & 4) != 0)
            {
                nLines = (lastIdx - startIdx);
                if (nLines !=pageLines)
                {
                    // Shifts the block down by half the unused height. With height 60, 5 page
                    // lines and 3 drawn lines, 60 - 180/5 = 24, so y moves down 12.
                    nLines = height - ((height * nLines) / pageLines);
                    y += (nLines >> 1);
                }
                // Bit 4 is cleared so that drawString does not also centre each line on its own y.
                align &= ~4;
            }
            if ((align & 0x10) != 0)
            {
                // The clip spans the full screen width and the box height. drawString sees bit
                // 0x10 and intersects with this clip instead of replacing it.
                GameCanvas.g.setClip(0, y, ByteUtil.screenWidth, height);
            }
        }
        int i = startIdx;
        while (i < lastIdx)
        {
            drawString(lines[i], x, (y + (i * lineSpacing)) - scrollOffset, align);
            ++i;
        }
        wrapDone = false;

        // Example: 10 lines at spacing 12 are 120 pixels tall, so this returns true once
        // scrollOffset exceeds 120.
        if (lineSpacing * lineCount < scrollOffset)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Splits text into lines no wider than width, counting each character's width plus
     * letterSpacing, and returns the line count. A space or newline that ends a line is dropped. A
     * word that fits on a line by itself moves whole to the next line, while a longer word is
     * broken where it overflows.
     */
    public static final int wrapText(String text, int width)
    {
        // The cache compares the string reference, so an equal string held in a different object
        // is wrapped again.
        if (wrappedText == text && width == wrapWidth)
        {
            return lineCount;
        }

        // Also resets pageIndex, so new text starts on its first page.
        clearLines();

        int wordWidth = 0;
        int i = 0;
        int lineWidth = 0;
        lineCount = 0;
        
        for (int count = text.length(); i < count;)
        {
            char ch = text.charAt(i);
            lineWidth += glyphWidths[BitmapFont.fontIndex][ch] + letterSpacing;
            
            if (ch != ' ' && ch != '\n')
            {
                wordWidth += glyphWidths[BitmapFont.fontIndex][ch] + letterSpacing;
            }
            else if (ch == ' ' || ch == '\n')
            {
                wordWidth = 0;
            }
            
            // A newline always forces a break, whatever the width.
            if (lineWidth <= width && ch != '\n')
            {
                ++i;
                BitmapFont.wordBuffer.append(ch);
                
            }
            else
            {
                if (ch == ' ' || ch == '\n')
                {
                    ++i;
                }
                else if (wordWidth <= width)
                {
                    // Move the unfinished word to the next line
                    while (text.charAt(i) != ' ' && i > 0)
                    {
                        // Trace for "ab cd" where "d" overflows: starting at i 4, the buffer "ab
                        // c" loses 'c' and then the space while i steps back to the space at 2. i
                        // then moves to 3, so this line is "ab" and the next line begins with
                        // "cd".
                        BitmapFont.wordBuffer.deleteCharAt(BitmapFont.wordBuffer.length() - 1);
                        --i;
                    }
                    ++i;
                }
                
                lines[lineCount] = BitmapFont.wordBuffer.toString();
                ++lineCount;
                BitmapFont.wordBuffer.delete(0, BitmapFont.wordBuffer.length());
                // Unless it was a space or newline, the overflowing character was not consumed, so
                // it is measured again at the start of the next line.
                lineWidth = 0;
            }
        }
        
        // The remainder is always stored as a final line, even when empty; text ending in a
        // newline, or empty text, yields an empty last line.
        lines[lineCount] = BitmapFont.wordBuffer.toString();
        ++lineCount;
        BitmapFont.wordBuffer.delete(0, BitmapFont.wordBuffer.length());
        wrappedText = text;
        wrapWidth = width;

        return lineCount;
    }
    
    public static final int drawStringById(int id, int x, int y, int align)
    {
        return drawString(StringTable.getString(id), x, y, align);
    }
    
    /**
     * Draws text on GameCanvas.g in the selected font and returns the x reached. When drawing left
     * to right that is the right edge of the last glyph; when right-aligned it is the left edge of
     * the first character. Returns -1 for empty text or an unloaded font. Example: "Hi" with
     * widths 5 and 3, letterSpacing 1 and x 10 draws glyphs at 10 and 16 and returns 19.
     */
    public static final int drawString(String text, int x, int y, int align)
    {
        if (text.length() != 0 && glyphImages != null && glyphImages[BitmapFont.fontIndex] != null)
        {
            Image fontImage;
            
            fontImage = glyphImages[BitmapFont.fontIndex][0];
            
            if (fontImage == null)
            {
                return -1;
            }
        
            int charIndex = 0;
            boolean useClip = true;
            boolean rightAligned = false;
            int length = text.length();
            
            // Align flags: 0x10 keep the current clip, 1 horizontal center, 2 right, 8 bottom, 4 vertical center
            if (align > 0)
            {
                if ((align & 0x10) != 0)
                {
                    useClip = false;
                }
                
                if ((align & 1) != 0)
                {
                    x -= measureWidth(text) >> 1;
                }
                else if ((align & 2) != 0)
                {
                    rightAligned = true;
                    charIndex = length - 1;
                    // Right alignment draws from the last character backwards, starting with that
                    // character's left edge one glyph width left of x.
                    x -= glyphWidths[fontIndex][text.charAt(charIndex)];
                }
                
                if ((align & 8) != 0)
                {
                    y -= lineHeights[fontIndex];
                }
                else if ((align & 4) != 0)
                {
                    y -= lineHeights[fontIndex] >> 1;
                }
            }
            while (true)
            {
                
                char ch = text.charAt(charIndex);
                byte glyphWidth = glyphWidths[fontIndex][ch];
                
                if (useClip)
                {
                    // Setting the clip to the glyph rectangle and offsetting the atlas by the
                    // glyph's atlas position shows just that glyph at x, y. The clip is left set
                    // to the last glyph's rectangle after the call.
                    GameCanvas.g.setClip(x, y, glyphWidth, glyphHeights[fontIndex][ch]);
                    GameCanvas.g.drawImage(fontImage, x - glyphX[fontIndex][ch], y - glyphY[fontIndex][ch], 0);
                }
                else
                {
                    // With bit 0x10, the glyph rectangle is intersected with the caller's clip,
                    // and that clip is restored after each glyph.
                    int oldClipX = GameCanvas.g.getClipX();
                    int oldClipY = GameCanvas.g.getClipY();
                    int oldClipWidth = GameCanvas.g.getClipWidth();
                    int oldClipHeight = GameCanvas.g.getClipHeight();

                    GameCanvas.g.clipRect(x, y, glyphWidth, glyphHeights[fontIndex][ch]);
                    GameCanvas.g.drawImage(fontImage, x - glyphX[fontIndex][ch], y - glyphY[fontIndex][ch], 0);
                    GameCanvas.g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                    
                }
                
                if (!rightAligned)
                {
                    x += glyphWidth;

                    ++charIndex;

                    if (charIndex >= length)
                    {
                        return x;
                    }
                }
                else
                {
                    --charIndex;
                    
                    if (charIndex < 0)
                    {
                        return x;
                    }
                    
                    // Stepping left by the next character's width puts its right edge at the
                    // previous glyph's left edge, before letterSpacing is subtracted.
                    char nextChar = text.charAt(charIndex);
                    x -= glyphWidths[fontIndex][nextChar];
                }
                
                if (rightAligned)
                {
                    x -= letterSpacing;
                }
                else
                {
                    x += letterSpacing;
                }
            }       
        }
        return -1;
    }
}
