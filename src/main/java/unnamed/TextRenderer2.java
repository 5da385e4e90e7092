/*
 * Draws and measures bitmap-font text, and loads localized text tables, for a MIDP application,
 * keeping all state in static fields. createFont parses a font blob into an array, and setFont
 * unpacks that array into the current-font fields. drawText maps each character code to a glyph
 * slot, walks that glyph's part records and blits each part from the font image through Nokia
 * DirectGraphics, moving a pen along the font's direction. measureText, measureAt and wrapText
 * reuse the same lookup with drawing off, and wrapText's break array feeds drawLines. parseHeader
 * must run before loadGroup, getText or setLocale, since it sizes the pages that loadGroup fills
 * from resource streams and that getText slices into ByteText views.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class TextRenderer2 {
                                
    // current font's properties
    private static Object sourceImage;
    /**
     * Pixel stride of the short[] source; createFont stores -1, which selects the Image path.
     */
    private static int rowStride;                 // image row stride
    /**
     * Per-font bytes: [1] is added to line height and returned as ascent, [2] is the baseline
     * offset for glyph placement and anchoring, [4] the advance of a missing glyph, [5] spacing
     * added to every advance, [7] the blit transform, [8] the pen direction (1, 4, 2, 8 = +x, -x,
     * +y, -y) and [9] the line-stacking direction.
     */
    private static byte[] header;
    /**
     * Glyph slot to byte offset in advanceWidths; the extra last slot holds -1 and is where a
     * failed lookup lands.
     */
    private static short[] charMap;
    /**
     * Glyph records: at each offset an advance byte, a part count, then six bytes per part (source
     * x, source y, signed dx, signed dy, width, height).
     */
    private static byte[] advanceWidths;
    /**
     * Slot count plus one, so charMapLength - 2 is the last real slot and charMapLength - 1 the -1
     * sentinel.
     */
    private static int charMapLength;
    /**
     * Table 0 lists the character code of each slot in ascending order for binary search; tables 1
     * to 18, when present, map a byte code (0-255) straight to a slot.
     */
    private static short[][] charIndexTables;
    /**
     * lineEnd is a character count, not an end index, and -1 means through the end of the text;
     * drawText and wrapText both read this pair.
     */
    private static int lineStart = 0;             // text draw parameters
    private static int lineEnd = -1;
    /**
     * False makes drawText only sum advances into measuredWidth; measureText and measureAt clear
     * it and then set it back to true.
     */
    private static boolean drawEnabled = true;    // text draw switch
    /**
     * Result of the last drawText pass: the sum of advances, spacing included, over the characters
     * it handled.
     */
    private static int measuredWidth;             // text measure utility
    /**
     * Reused by wrapText when the caller passes no array; 100 slots hold at most 97 lines plus
     * count, end and delimiter.
     */
    private static short[] lineBreaks;            // Text-wrapping utility 

    // text resource data
    private static short[][] pageOffsets;         // offsets of texts pages
    /**
     * Indexed by page id; page 0 holds entry 0 for all locales, and every other page holds
     * whichever entry loadGroup last put there.
     */
    private static byte[][] pageData;             // binaries of text pages
    /**
     * Entry to page id, taken from the low six bits of each entry's flag byte.
     */
    private static byte[] entryGroup;              // group corresponding to text
    /**
     * [locale][entry] byte size of the entry's text data, read unsigned.
     */
    private static short[][] entrySizes;         // sizes of texts binary
    /**
     * High two bits of the entry byte: 64 marks an entry read from locale 0 whatever the current
     * locale, and either 64 or 128 makes getText use flag 0.
     */
    private static byte[] entryFlags;              // flags of text
    /**
     * 0: one resource per locale holding every entry back to back; 1: a resource per locale and
     * entry, named with the entry id appended.
     */
    private static byte resourceMode;       // T-file type 
    /**
     * Texts per entry; entry 0 is the block stored inside the header itself.
     */
    private static short[] entryCounts;         // number of texts in each entry
    /**
     * Per page, the largest entry size over all entries and locales, so one buffer fits any entry
     * loaded there.
     */
    private static short[] groupMaxSize;        // max size of texts binary 
    /**
     * Per page, the largest offset count (texts + 1) among its entries; sizes that page's
     * pageOffsets row.
     */
    private static short[] groupCount;
    /**
     * Entry currently held in each page; setLocale decides which pages to reload from it.
     */
    private static byte[] loadedIndex;        // last text ID in group 
    /**
     * Per locale, the value getText puts in ByteText.flags: 0 halves the length to two-byte codes
     * and selects binary search, nonzero selects a byte lookup table.
     */
    private static byte[] localeFlags;
    private static String[] localeNames;          // locale sets
    private static byte[] localeExtra;
    /**
     * -1 until setLocale succeeds; getText and loadGroup index with it, so a locale must be set
     * first.
     */
    private static byte currentLocale = -1;
    
    /**
     * Must be set through setGraphics before drawText draws; supplies colour, clip and
     * DirectGraphics.
     */
    private static Graphics graphics;
    /**
     * Source of resource streams and of the Force-Locale property.
     */
    private static MIDlet midlet;
    
    /**
     * Parses a font blob whose first byte is 32 and returns {image, header, tables, slot offsets,
     * glyph records, Integer(-1)} for setFont; any other first byte gives null. The trailing -1
     * becomes rowStride, so fonts built here draw through the Image path.
     */
    public static Object createFont(Image image, byte[] bytes) {
        Object[] o = null;
        if (bytes[0] == 32) {
            // 24-bit big-endian mask from bytes 1-3; bit n (1 to 18) says a 256-entry byte table
            // follows.
            int flags = (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
            byte[] header = new byte[10];
            // Bytes 4-8 land in header[0..4]; header[0] is then overwritten, [5] and [7] stay 0
            // (no extra spacing, no transform), and pen and line directions default to 1 (+x) and
            // 2 (+y).
            System.arraycopy(bytes, 4, header, 0, 5);
            int pos = 9;
            header[0] = 1;
            header[6] = 2;
            header[8] = header[0];
            header[9] = header[6];
            short numChars = readShort(bytes, 9);
            pos += 2;
            // The short at byte 11 counts six-byte part records over all glyphs, as advArraySize
            // shows.
            short imgWidth = readShort(bytes, 11);
            pos += 2;
            short[][] indexTables = new short[19][];
            indexTables[0] = new short[numChars];
            for (int j = 0; j < numChars; j++) {
                indexTables[0][j] = readShort(bytes, pos);
                pos += 2;
            }
            // Only numChars offsets are read; the extra slot is set to -1 so a failed binary
            // search yields a missing glyph.
            short[] offsets = new short[numChars + 1];
            for (int k = 0; k < numChars; k++) {
                offsets[k] = readShort(bytes, pos);
                pos += 2;
            }
            offsets[numChars] = -1;
            // Two bytes per glyph (advance and part count) plus six per part: 10 glyphs with 14
            // parts give 20 + 84 = 104 bytes.
            int advArraySize = (numChars << 1) + imgWidth * 6;
            byte[] imageAdv = new byte[advArraySize];
            System.arraycopy(bytes, pos, imageAdv, 0, advArraySize);
            pos += advArraySize;
            int idx = 1;
            // Tables follow in ascending bit order, each 256 big-endian shorts.
            while (idx < 19) {
                if ((flags & 1 << idx) != 0) {
                    indexTables[idx] = new short[256];
                    for (int s = 0; s < 256; s++) {
                        indexTables[idx][s] = readShort(bytes, pos);
                        pos += 2;
                    }
                }
                idx++;
            }
            o = new Object[] { header, indexTables, offsets, imageAdv };
        }
        return o == null ? null : (new Object[] { image, o[0], o[1], o[2], o[3], new Integer(-1) });
    }
        
    /**
     * Unpacks a createFont result into the current-font fields; null clears them, so a font must
     * be set before any draw or measure.
     */
    public static void setFont(Object object) {
        header = null;
        sourceImage = null;
        charIndexTables = null;
        charMap = null;
        advanceWidths = null;
        if (object != null) {
            header = (byte[]) ((Object[]) object)[1];
            sourceImage = ((Object[]) object)[0];
            rowStride = (Integer) ((Object[]) object)[5];
            charIndexTables = (short[][]) ((Object[]) object)[2];
            charMap = (short[])((Object[]) object)[3];
            advanceWidths = (byte[]) ((Object[]) object)[4];
            charMapLength = charMap.length;
        }
    }
    
    public static int getAscent() {
        return header[1];
    }
    
    /**
     * Sums the unsigned header[2] and [3] with the signed header[1]; e.g. 10 + 3 + (-1) = 12.
     */
    public static int getLineHeight() {
        return (header[2] & 0xff) + (header[3] & 0xff) + header[1];
    }
    
    /**
     * Draws the current line range of text from (x, y), or only measures it when drawEnabled is
     * false. flags takes MIDP anchor bits and is then reused as the text's table index; each code
     * is looked up, drawn part by part, added to measuredWidth and the pen moved by advance().
     */
    public static void drawText(ByteText text, int x, int y, int flags) {
        // header[2] acts as the baseline offset: glyph parts sit relative to it and the BASELINE
        // anchor shifts up by it.
        int width = header[2] & 0xff;
        int lineHeight = getLineHeight();
        byte direction = header[8];
        byte lineDirection = header[9];
        // rowStride -1 means sourceImage is an Image; otherwise it is a short[] pixel buffer.
        boolean flag = rowStride != -1;
        boolean drawText = drawEnabled;
        int originX;
        int originY;
        originX = originY = 0;
        if (drawText) {
            // Measures the same range first (drawEnabled comes back true) so RIGHT (8) and HCENTER
            // (1) can shift back by the full or half width.
            int textWidth = measureText(text);
            if ((flags & 8) != 0) {
                originX = 0 - textWidth;
            } else if ((flags & 1) != 0) {
                originX = 0 - (textWidth >> 1);
            }
            // 64 and 32 are the MIDP BASELINE and BOTTOM bits; TOP or 0 leaves y alone.
            if ((flags & 64) != 0) {
                originY = 0 - width;
            } else if ((flags & 32) != 0) {
                originY = 0 - lineHeight;
            }
            // Shifts are computed along the pen axis and then turned into screen axes; e.g.
            // direction 2 (down) turns a horizontal shift into a y shift.
            if (direction == 1) {
                x += originX;
                y += originY;
            } else if (direction == 4) {
                x -= originX;
                y -= originY;
            } else if (direction == 2) {
                x -= originY;
                y += originX;
            } else if (direction == 8) {
                x -= originY;
                y -= originX;
            }
        }
        int[] coords = new int[] { x, y };
        // From here flags holds the text's lookup table: 0 is binary search over table 0, 1-18 a
        // byte table.
        flags = text.flags & 127;
        short code;
        short tmp;
        // A missing table 1 falls back to binary search; any other missing table returns at once,
        // before measuredWidth is reset.
        if (charIndexTables[flags] == null) {
            if (flags == 1) flags = 0;
            else return;
        }
        int extent = lineStart;
        // With the default range (0, -1) the sum is negative and the whole text is used; otherwise
        // the end is lineStart + count, exclusive.
        if ((extent = lineStart + lineEnd) < 0) extent = text.length;
        measuredWidth = 0;
        int end = extent;
        // Picks which deltaset entry shifts x and which shifts y. For direction 1 with line
        // direction 2 (createFont's defaults) x uses dx and y uses width - dy - partHeight;
        // direction 4 uses -dx - partWidth, mirroring the part.
        byte xDeltaIndex = (byte) ((direction & 5) != 0 ? (direction & 4) >> 1 : ((lineDirection & 1) << 1) + ((~lineDirection & 2) >> 1));
        byte yDeltaIndex = (byte) ((direction & 10) != 0 ? (direction & 8) >> 2 : (lineDirection & 2) + (~lineDirection & 1));
        for (int index = lineStart; index < end; index++) {
            // Code 173 is skipped, taking no width, unless it is the last character of the range.
            if ((code = text.charAt(index)) != 173 || index == end - 1) {
                int partHeight;
                tmp = getGlyphIndex(code, flags);
                // extent is reused as this glyph's advance.
                extent = getCharWidth(tmp);
                if (drawEnabled) {
                    if (tmp == -1) {
                        // missing glyph: draw a crossed placeholder box
                        if (code != 32) {
                            // The colour is saved and restored around the placeholder so the
                            // caller's colour survives.
                            int color = graphics.getColor();
                            graphics.setColor(0, 255, 0);
                            graphics.fillRect(coords[0], coords[1], extent, lineHeight);
                            graphics.setColor(255, 0, 0);
                            graphics.drawLine(coords[0], coords[1], coords[0] + extent, coords[1] + lineHeight);
                            graphics.drawLine(coords[0], coords[1] + lineHeight, coords[0] + extent, coords[1]);
                            graphics.setColor(color);
                        }
                        // continue skips the measuredWidth update below, so missing glyphs add
                        // width only in a measure pass.
                        advance(coords, extent);
                        continue;
                    } else {
                        // Skips the advance byte; tmp then walks the part count and six bytes per
                        // part.
                        tmp = (short) (tmp + 1);
                        int partCount = advanceWidths[tmp++] & 255;
                        for (int j = 0; j < partCount; j++) {
                            int offsetX = advanceWidths[tmp++] & 255;
                            int offsetY = advanceWidths[tmp++] & 255;
                            byte dx = advanceWidths[tmp++];
                            byte dy = advanceWidths[tmp++];
                            int partWidth = advanceWidths[tmp++] & 255;
                            partHeight = advanceWidths[tmp++] & 255;
                            // Offsets from the pen to the part's top-left: [0] dx, [2] mirrored
                            // dx, [3] baseline minus dy minus height, [1] dy minus baseline. E.g.
                            // baseline 10, dy 2, height 7 puts the top 1 pixel below the pen.
                            int[] deltaset = new int[] {  dx, dy - width, -dx - partWidth, width - dy - partHeight };
                            int x2 = coords[0] + deltaset[xDeltaIndex];
                            int y2 = coords[1] + deltaset[yDeltaIndex];
                            if (flag) {
                                short[] image = (short[]) sourceImage;
                                int textureRowStride = rowStride;
                                byte flipFlags = header[7];
                                int offsetXadj = offsetX;
                                int offsetYadj = offsetY;
                                int boundsX = x2;
                                int boundsY = y2;
                                int charWidth = partWidth;
                                int charHeight = partHeight;
                                DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                                int transform;
                                // Nokia manipulation codes: 8192 horizontal flip, 16384 vertical
                                // flip, 90/180/270 rotations, and 8282 and 8462 a horizontal flip
                                // plus 90 or 270.
                                switch (flipFlags) {
                                default:
                                    transform = 0;
                                    break;
                                case 1:
                                    transform = 16384;
                                    break;
                                case 2:
                                    transform = 8192;
                                    break;
                                case 3:
                                    transform = 180;
                                    break;
                                case 4:
                                    transform = 8462;
                                    break;
                                case 5:
                                    transform = 270;
                                    break;
                                case 6:
                                    transform = 90;
                                    break;
                                case 7:
                                    transform = 8282;
                                    break;
                                }
                                // The offset picks the part's top-left pixel in the buffer; format
                                // 4444 is the 16-bit ARGB pixel type, drawn with transparency.
                                dg.drawPixels(image, true, offsetXadj + offsetYadj * textureRowStride, textureRowStride, boundsX, boundsY, charWidth, charHeight, transform, 4444);
                            } else {
                                byte flipFlags = header[7];
                                int boundsX = x2;
                                int boundsY = y2;
                                int charWidth = partWidth;
                                int charHeight = partHeight;
                                Image img = (Image) sourceImage;
                                DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                                // The saved clip is restored after each part.
                                int clipX = graphics.getClipX();
                                int clipY = graphics.getClipY();
                                int clipW = graphics.getClipWidth();
                                int clipH = graphics.getClipHeight();
                                // Values above 3 rotate by 90 or 270, so the part's footprint on
                                // screen swaps width and height.
                                if (flipFlags > 3) {
                                    graphics.setClip(boundsX, boundsY, charHeight, charWidth);
                                    graphics.clipRect(clipX, clipY, clipH, clipW);
                                } else {
                                    graphics.setClip(boundsX, boundsY, charWidth, charHeight);
                                    graphics.clipRect(clipX, clipY, clipW, clipH);
                                }
                                switch (flipFlags) {
                                default:
                                    // The whole image is drawn offset so the part's source pixel
                                    // lands at bounds and the clip cuts out the rest; e.g. source
                                    // (20, 5) drawn to (100, 50) places the image at (80, 45).
                                    dg.drawImage(img, boundsX - offsetX, boundsY - offsetY, 0, 0);
                                    break;
                                // Flipped and rotated cases measure the source offset from the far
                                // edge of the image, since the transform moves that edge to the
                                // origin.
                                case 1:
                                    dg.drawImage(img, boundsX - offsetX, boundsY - (img.getHeight() - offsetY - charHeight), 0, 16384);
                                    break;
                                case 2:
                                    dg.drawImage(img, boundsX - (img.getWidth() - offsetX - charWidth), boundsY - offsetY, 0, 8192);
                                    break;
                                case 3:
                                    dg.drawImage(img, boundsX - (img.getWidth() - offsetX - charWidth), boundsY - (img.getHeight() - offsetY - charHeight), 0, 180);
                                    break;
                                // Here 4 pairs with 8282 and 7 with 8462, the reverse of the pixel
                                // path's pairing.
                                case 4:
                                    dg.drawImage(img, boundsX - (img.getHeight() - offsetY - charHeight), boundsY - (img.getWidth() - offsetX - charWidth), 0, 8282);
                                    break;
                                case 5:
                                    dg.drawImage(img, boundsX - (img.getHeight() - offsetY - charHeight), boundsY - offsetX, 0, 270);
                                    break;
                                case 6:
                                    dg.drawImage(img, boundsX - offsetY, boundsY - (img.getWidth() - offsetX - charWidth), 0, 90);
                                    break;
                                case 7:
                                    dg.drawImage(img, boundsX - offsetY, boundsY - offsetX, 0, 8462);
                                    break;
                                }
                                graphics.setClip(clipX, clipY, clipW, clipH);
                            }
                        }
                    }
                }
                // Reached in both modes for found glyphs, and in measure mode for missing ones
                // too.
                advance(coords, extent);
                measuredWidth += extent;
            }
        }
    }
    
    /**
     * Moves the pen by width along header[8]; a value other than 1, 4, 2 or 8 leaves it in place.
     */
    private static void advance(int[] coords, int width) {
        if (header[8] == 1) {
            coords[0] += width;
            return;
        }
        if (header[8] == 4) {
            coords[0] -= width;
            return;
        }
        if (header[8] == 2) {
            coords[1] += width;
            return;
        }
        if (header[8] == 8) {
            coords[1] -= width;
        }
    }
    
    /**
     * Here x and y are the start index and character count; the text is drawn at (tx, ty) with
     * top-left placement, and the range is reset to the whole text afterwards.
     */
    public static void drawString(ByteText text, int x, int y, int tx, int ty, int anchor) {
      setLineRange(x, y);
      drawText(text, tx, ty, 0);
      setLineRange(0, -1);
    }
    
    /**
     * Draws lineCount lines of a wrapText result from line lineStart (1-based, since offsets[0]
     * holds the line count), stepping one line height along header[9] per line. Each line runs
     * from its start to the next start, less a trailing delimiter.
     */
    public static void drawLines(ByteText text, short[] offsets, int lineStart, int lineCount, int x, int y, int anchor) {
        int lineHeight = getLineHeight();
        int dirX = 0;
        int dirY = 0;
        int ellipsis = 0;
        // Direction 2 (createFont's default) steps down by lineHeight; unlisted values step up.
        if (header[9] == 1) {
            dirX = lineHeight;
        } else if (header[9] == 4) {
            dirX = -lineHeight;
        } else if (header[9] == 2) {
            dirY = lineHeight;
        } else  {
            dirY = -lineHeight;
        }
        // wrapText stores the delimiter after the end entry, at offsets[count + 2].
        short wrapChar = offsets[(offsets[0] & '\uffff') + 2];
        for (int i = lineStart; i < lineStart + lineCount; i++) {
            int start = offsets[i] & '\uffff';
            int count = (offsets[i + 1] & '\uffff') - start;
            // A line ended by the delimiter keeps it in its range, so it is dropped here; lines
            // broken at a space keep the space.
            if (text.charAt((offsets[i + 1] & '\uffff') - 1) == wrapChar) {
                count--;
            }
            setLineRange(start, count);
            drawText(text, x, y, 0);
            x += dirX; y += dirY;
        }
        setLineRange(0, -1);
    }
    
    /**
     * Advance of a glyph record plus the font spacing header[5]; -1 (no glyph) uses header[4]
     * instead.
     */
    private static int getCharWidth(short code) {
        int value = header[5] & 255;
        if (code == -1) {
            return (header[4] & 255) + value;
        }
        return (advanceWidths[code & '\uffff'] & 255) + value;
    }
    
    /**
     * Maps a code to a byte offset in advanceWidths, or -1 for no glyph. Table 0 is searched;
     * other tables are indexed directly, so the code must be 0-255 there.
     */
    private static short getGlyphIndex(short code, int flags) {
        int index;
        if (flags == 0) {
            index = binarySearch(code, 0, charMapLength - 2);
        } else {
            index = charIndexTables[flags][code] & '\uffff';
        }
        return charMap[index];
    }
    
    /**
     * Splits the current range into lines no wider than maxWidth, breaking at delim, else after
     * the last 32 or 173, else before the overflowing character. The result is [lineCount,
     * start1..startN, end, delim]; e.g. "ab cd" with width-6 glyphs and maxWidth 20 gives [2, 0,
     * 3, 5, delim].
     */
    public static short[] wrapText(ByteText text, short[] wrapGroup, int maxWidth, short delim) {
        boolean isTemp = false;
        if (wrapGroup == null) {
            if (lineBreaks == null) {
                lineBreaks = new short[100];
            }
            wrapGroup = lineBreaks;
            isTemp = true;
        }
        int flags = text.flags & 127;
        // end is a count here, like lineEnd; the loop covers lineStart to lineStart + end.
        int end = lineEnd < 0 ? (int) text.length : lineEnd;
        int start = lineStart;
        int currWidth = 0;
        int prevWidth = 0;
        int lastSep = -1;
        int currIndex = 1;
        for (int i = lineStart; i < end + lineStart; i++) {
            short code = text.charAt(i);
            if (code == delim) {
                // The delimiter closes the line and stays inside its range, since the next start
                // is i + 1.
                wrapGroup[currIndex++] = (short) start;
                start = i + 1;
                currWidth = 0;
                prevWidth = 0;
                lastSep = -1;
            } else {
                if (code == 32 || code == 173) {
                    lastSep = i;
                    prevWidth = 0;
                }
                int width = getCharWidth(getGlyphIndex(code, flags));
                currWidth += width;
                prevWidth += width;
                if (currWidth > maxWidth) {
                    wrapGroup[currIndex++] = (short) start;
                    if (lastSep == -1) {
                        // With no separator the char that overflows starts the next line.
                        start = i;
                        currWidth = width;
                        prevWidth = 0;
                    } else {
                        start = lastSep + 1;
                        lastSep = -1;
                        // prevWidth counts from the separator itself, so the new line starts with
                        // the separator's width plus the characters after it; in the "ab cd" case
                        // that is 12.
                        currWidth = prevWidth;
                        prevWidth = 0;
                    }
                }
            }
        }
        // The last open line is recorded only if it holds a character, so text ending in delim
        // adds no empty line.
        if (start <= end + lineStart - 1) {
            wrapGroup[currIndex++] = (short) start;
        }
        wrapGroup[currIndex] = (short) (end + lineStart);
        wrapGroup[0] = (short) (currIndex - 1);
        wrapGroup[(wrapGroup[0] & '\uffff') + 2] = delim;
        // The shared buffer is copied to exact length, so the returned array is never lineBreaks;
        // a caller's array is filled in place and needs lineCount + 3 slots.
        if (isTemp) {
            short[] trimmed = new short[(wrapGroup[0] & '\uffff') + 3];
            System.arraycopy(wrapGroup, 0, trimmed, 0, trimmed.length);
            wrapGroup = trimmed;
        }
        return wrapGroup;
    }
    
    /**
     * Width of the current range via a drawText pass with drawing off; drawEnabled is left true
     * afterwards.
     */
    public static int measureText(ByteText text) {
        drawEnabled = false;
        drawText(text, 0, 0, 0);
        drawEnabled = true;
        return measuredWidth; 
    }
    
    /**
     * Width of count characters from start; the range is reset to the whole text afterwards.
     */
    public static int measureAt(ByteText text, int start, int count) {
        setLineRange(start, count);
        drawEnabled = false;
        drawText(text, 0, 0, 0);
        drawEnabled = true;
        setLineRange(0, -1);
        return measuredWidth;
    }
    
    /**
     * Reads one entry's offsets and bytes into the page that entryGroup assigns it, replacing any
     * entry held there, and records it in loadedIndex. Flag-64 entries come from locale 0; an
     * IOException leaves the page partly filled and closes the stream.
     */
    public static void loadGroup(int textId) {
        InputStream is = null;
        try {
            byte locale = (entryFlags[textId] & 64) == 0 ? currentLocale : 0;
            if (resourceMode == 0) {
                is = midlet.getClass().getResourceAsStream("/t_" + localeNames[locale]);
                // Single-file mode skips the entries before textId; outside locale 0, flag-64
                // entries are passed over without skipping bytes.
                for (int i = 1; i < textId; i++) {
                    if ((entryFlags[i] & 64) != 0 && locale != 0) {
                        continue;
                    }
                    // The shift binds after the add: (count + 1) * 2 bytes of offsets. skipBytes
                    // repeats a skip that passes fewer bytes.
                    new DataInputStream(is).skipBytes(entryCounts[i] + 1 << 1);
                    new DataInputStream(is).skipBytes(entrySizes[locale][i] & '\uffff');
                }
            } else if (resourceMode == 1) {
                is = midlet.getClass().getResourceAsStream("/t_" + localeNames[locale] + textId);
            }
            // count offsets bound count - 1 texts.
            int count = entryCounts[textId] + 1;
            byte group = entryGroup[textId];
            if (pageOffsets[group] == null) {
                pageOffsets[group] = new short[groupCount[group]];
            }
            for (int i = 0; i < count; i++) {
                byte[] b = new byte[] { (byte) is.read(), (byte) is.read() };
                pageOffsets[group][i] = readShort(b, 0);
            }
            if (pageData[group] == null) {
                pageData[group] = new byte[(groupMaxSize[group] & '\uffff')];
            }
            for (int i = 0; i < (entrySizes[locale][textId] & '\uffff'); i++) {
                pageData[group][i] = (byte) is.read();
            }
            loadedIndex[group] = (byte)textId;
            is.close();
            return;
        } catch (IOException e) {
            Rng.closeQuietly(is);
            return;
        }
    }
    
    /**
     * Parses the text header and returns the locale count, or 0 unless byte 0 is 0. Layout: mode,
     * text count, locale/page/entry counts, then per locale a 5-byte name, flag, extra byte and
     * entry 0's offsets, then entry 0's data for all locales, then per entry a flag/page byte,
     * text count and one size per locale.
     */
    public static int parseHeader(byte[] inout) {
        int currPos = 0;
        if (inout[currPos++] != 0) {
            return 0;
        }
        resourceMode = inout[currPos++];
        short textCount = readShort(inout, currPos);
        currPos += 2;
        byte localeCount = inout[currPos++];
        int pageCount = inout[currPos++];
        int groupCount = inout[currPos++];
        // Page and entry counts are stored minus one.
        pageCount++;
        groupCount++;
        localeExtra = new byte[localeCount];
        localeNames = new String[localeCount];
        localeFlags = new byte[localeCount];
        entryCounts = new short[groupCount];
        entryFlags = new byte[groupCount];
        entryGroup = new byte[groupCount];
        entrySizes = new short[localeCount][groupCount];
        groupMaxSize = new short[groupCount];
        // The local groupCount shadows the field, hence the qualified name.
        TextRenderer2.groupCount = new short[groupCount];
        loadedIndex = new byte[groupCount];
        pageData = new byte[pageCount][];
        pageOffsets = new short[pageCount][];
        entryCounts[0] = textCount;
        short groupSize = (short)(textCount + 1);
        for (int i = 0; i < localeCount; i++) {
            localeNames[i] = (new String(inout, currPos, 5)).trim();
            currPos += 5;
            localeFlags[i] = inout[currPos++];
            localeExtra[i] = inout[currPos++];
            if (textCount > 0) {
                if (pageOffsets[0] == null) {
                    // Each locale's entry 0 offsets take a block of textCount + 1; e.g. 2 locales
                    // with 3 texts use indices 0-3 and 4-7.
                    pageOffsets[0] = new short[localeCount * groupSize];
                }
                for (int j = 0; j < groupSize; j++) {
                    pageOffsets[0][i * groupSize + j] = readShort(inout, currPos);
                    currPos += 2;
                }
            }
        }
        if (textCount > 0) {
            // The last offset of the last locale is page 0's total size, so every locale's offsets
            // index one shared buffer.
            short groupCount0 = pageOffsets[0][localeCount * groupSize - 1];
            pageData[0] = new byte[groupCount0];
            System.arraycopy(inout, currPos, pageData[0], 0, groupCount0);
            currPos += groupCount0;
        }
        for (int j = 1; j < groupCount; j++) {
            // Top two bits are the entry flags, low six the page id.
            entryFlags[j] = (byte)(inout[currPos] & 192);
            entryGroup[j] = (byte)(inout[currPos] & 63);
            currPos++;
            entryCounts[j] = readShort(inout, currPos);
            currPos += 2;
            if (entryCounts[j] + 1 > (TextRenderer2.groupCount[entryGroup[j]])) {
                TextRenderer2.groupCount[entryGroup[j]] = (short) (entryCounts[j] + 1);
            }
            for (int u = 0; u < localeCount; u++) {
                entrySizes[u][j] = readShort(inout, currPos);
                // Sizes are compared unsigned, so sizes over 32767 still raise the maximum.
                if ((entrySizes[u][j] & '\uffff') > (groupMaxSize[entryGroup[j]] & '\uffff')) {
                    groupMaxSize[entryGroup[j]] = entrySizes[u][j];
                }
                currPos += 2;
            }
        }
        return localeCount;
    }
    
    /**
     * Maps a global text id to a view of its bytes in out, allocating one if null. Ids run through
     * the entries in order: with entryCounts {3, 5, 2}, id 4 lands in entry 1 at local index 4 - 3
     * = 1. Entries above 0 read their page as it is, so the entry must be the one loadGroup last
     * put there.
     */
    public static ByteText getText(int textId, ByteText out) {
        int groupId = -1;
        int textIndex = 0;
        for (int i = 0; i < entryCounts.length; i++) {
            textIndex += entryCounts[i];
            if (textId < textIndex) {
                groupId = i;
                break;
            }
        }
        textId -= textIndex - entryCounts[groupId];
        // E.g. locale 1 with 3 texts maps id 2 to slot 2 + 4 = 6.
        if (groupId == 0) {
            // Page 0 holds entry 0's offsets for every locale, textCount + 1 of them per locale.
            textId += currentLocale * (entryCounts[0] + 1);
        }
        byte type = entryGroup[groupId];
        out = out == null ? new ByteText(): out;
        out.data = pageData[type];
        out.offset = pageOffsets[type][textId] & '\uffff';
        // Length is the gap to the next offset, in bytes.
        out.length = (short) ((pageOffsets[type][textId + 1] & '\uffff') - (pageOffsets[type][textId] & '\uffff'));
        byte flag = localeFlags[currentLocale];
        // -64 as a mask is 0xC0, the two entry flag bits.
        if ((entryFlags[groupId] & -64) != 0) {
            flag = 0;
        }
        // Flag 0 means two bytes per code, so the byte length is halved to a code count.
        if(flag == 0) {
            out.length >>= 1;
        }
        out.flags = flag;
        return out;
    }
    
    /**
     * Switches the locale when localeId is in range and, if it changed, reloads every page whose
     * held entry is locale-dependent so cached text follows the new locale. Page 0 holds all
     * locales and needs no reload. Returns whether the current locale now equals localeId.
     */
    public static boolean setLocale(int localeId) {
        byte previousLocale = currentLocale;
        if ((localeNames != null) && (localeId >= 0) && (localeId < localeNames.length)) {
            currentLocale = (byte) localeId;
        }
        if (currentLocale != previousLocale) {
            for (int i = 1; i < entryGroup.length; i++) {
                byte group = entryGroup[i];
                if (pageData[group] != null && loadedIndex[group] == i) {
                    if ((entryFlags[i] & 64) == 0) {
                        loadGroup(i);
                    }
                }
            }
        }
        return currentLocale == localeId;
    }
    
    public static void setMidlet(MIDlet midlet) {
        TextRenderer2.midlet = midlet;
    }
    
    /**
     * Picks a locale index from the Force-Locale application property and the device's
     * microedition.locale. Absent or under 2 chars: device match; "menu": device match returned as
     * -1 - index (2 becomes -3), or -1; "auto-xx": device match, else a name xx starts with; any
     * other value: a name it starts with, else device match. The locale argument survives only in
     * that last mode when nothing matches and it is not -1.
     */
    public static int selectLocale(int locale) {
        if (localeNames.length == 1) {
            return 0;
        }
        int result = locale;
        String forced = midlet.getAppProperty("Force-Locale");
        // Works on a copy so the shortening below leaves the resource names intact.
        String[] currentLocaleNames = new String[localeNames.length];
        System.arraycopy(localeNames, 0, currentLocaleNames, 0, currentLocaleNames.length);
        byte type = 0;
        if (forced == null) {
            type = 2; // auto
        } else if ((forced = forced.toLowerCase().trim()).length() < 2) {
            type = 2; // auto
        } else if (forced.equals("menu")) {
            type = 1; // menu
        } else if (forced.startsWith("auto-")) {
            type = 3; // def
            forced = forced.substring(5);
        } else {
            type = 4; // force
        }
        // Names longer than two characters are cut to their two-letter prefix when no other name
        // starts with it; e.g. {"de-de", "fr"} becomes {"de", "fr"}, while {"en-us", "en-gb"} stay
        // as they are.
        for (int i = 0; i < currentLocaleNames.length; i++) {
            if (currentLocaleNames[i].length() > 2) {
                String header = currentLocaleNames[i].substring(0, 2);
                boolean isUnique = true;
                for (int k = 0; k < currentLocaleNames.length; k++) {
                    if ((i != k) && currentLocaleNames[k].startsWith(header)) {
                        isUnique = false;
                        break;
                    }
                }
                if (isUnique) {
                    currentLocaleNames[i] = header;
                }
            }
        }
        if ((type == 2) || (type == 3) || (type == 1)) {
            result = findLocale(currentLocaleNames);
            if (type == 1 && result > -1) {
                result = -1 - result;
            }
        }
        if ((type == 4) || (type == 3 && result == -1)) {
            for (short i = 0; i < currentLocaleNames.length; i++) {
                if (forced.startsWith(currentLocaleNames[i])) {
                    result = i;
                    break;
                }
            }
        }
        if (type == 4 && result == -1) {
            result = findLocale(currentLocaleNames);
        }
        return result;
    }
    
    public static void setGraphics(Graphics g) {
        graphics = g;
    }
    
    /**
     * Big-endian signed 16-bit read; callers mask with 0xFFFF where they need it unsigned.
     */
    static short readShort(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 255) << 8 | bytes[offset + 1] & 255);
    }
    
    /**
     * Resolves a code to its slot as getGlyphIndex does, but returns the code that table 0 lists
     * for that slot, so a byte code through a byte table gives its two-byte code.
     */
    static short getGlyphOffset(short charCode, int font, int extraFont) {
        int idx;
        if (font == 0) {
            idx = binarySearch(charCode, 0, charMapLength - 2);
        } else {
            idx = charIndexTables[font][charCode] & '\uffff';
        }
        return charIndexTables[0][idx];
    }

    
    /**
     * Returns the first name that prefixes the lowercased device locale; e.g. device "en-gb"
     * against {"de", "en"} gives 1. A longer name that starts with the device locale, such as
     * "en-us" for device "en", ends the search with -1, as does a missing or one-character
     * property.
     */
    private static byte findLocale(String[] names) {
        byte result = -1;
        String currentLocale = System.getProperty("microedition.locale");
        if (currentLocale == null) return result;
        currentLocale = currentLocale.toLowerCase().trim();
        int len = currentLocale.length();
        if (len < 2) return result;
        for (int i = 0; i < names.length; i++) {
            if (names[i].length() > len && names[i].startsWith(currentLocale)) { 
                return -1;
            }
            if (currentLocale.startsWith(names[i])) {
                return (byte)i;
            }
        }
        return result;
    }
    
    /**
     * Recursive search of table 0 over slots start..end inclusive, comparing unsigned codes, so
     * table 0 must be ascending. A miss returns charMapLength - 1, the -1 sentinel slot.
     */
    private static int binarySearch(int val, int start, int end) {
        if (start > end) return charMapLength - 1;
        int pos = (start + end) >> 1;
        int mid = charIndexTables[0][pos] & '\uffff';
        if (val == mid) {
            return pos;
        }
        if (val < mid) {
            return binarySearch(val, start, pos - 1);
        }
        return binarySearch(val, pos + 1, end);
    }
    
    /**
     * lineEnd is stored as a count; (0, -1) restores the whole-text default.
     */
    private static void setLineRange(int lineStart, int lineEnd) {
        TextRenderer2.lineStart = lineStart;
        TextRenderer2.lineEnd = lineEnd;
    }
    
    private TextRenderer2() {
    }
}
