/*
 * Draws bitmap-font text, measures and wraps it, and serves strings from paged text tables, all
 * through static state. parseData turns a font blob into an Object[] bundle, and setData installs
 * that bundle as the current font that drawText, drawLines, measureRange and wrapText read.
 * readHeader parses the table header, sizes the page arrays and keeps the default page in memory;
 * loadPage reads other pages from resources into shared storage slots; getPage and getPageByIndex
 * wrap entries as ByteText. setMidlet must come before readHeader and loadPage, and setGraphics
 * before drawing. setLocale reloads loaded pages and the character map, and remapping rebuilds the
 * upper half of the character index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * TextRenderer is a collection of miscelaneous text routines. It manages text pages,
 * wraps text lines, draws text, etc.
 */
public final class TextRenderer
{
	/**
	 * Current font header: [2] leading, [3] ascent, [4] added into row height, [5] missing-glyph
	 * width, [6] spacing added to every width, [7] drawRegion transform, [8] advance direction,
	 * [9] line direction, [10] map id the upper index was built for.
	 */
	private static byte[] header;
	/**
	 * charTable holds the font's character codes in ascending order for binary search; charIndex
	 * maps codes 0-255 to charTable positions; glyphOffsets maps positions to glyph records and
	 * ends with a -1 entry for misses; lineBreaks is wrapText's reusable buffer.
	 */
	private static short[] charTable, charIndex, glyphOffsets, lineBreaks;
	/**
	 * Glyph blob: at each glyph offset sits a width byte, then a region count, then six bytes per
	 * region.
	 */
	private static byte[] charWidths;
	private static short[] charMap;
	/**
	 * Indexed by storage slot (pageIds), not by page, so pages sharing a slot overwrite each
	 * other; loadedIndex names the page currently in each slot.
	 */
	private static short[][] pageOffsets;
	private static byte[][] pageData;
	private static short[][] pageSizes;
	/**
	 * Per page: entry count; per slot: largest data size and largest count + 1 of any page using
	 * it, so one buffer fits them all.
	 */
	private static short[] pageCounts, maxPageSize, pageSlots;
	/**
	 * pageFlags keeps the top two bits of each page byte; bit 64 makes the page read from locale
	 * 0's file. fontSizes holds each locale's character-map id.
	 */
	private static byte[] pageFlags, pageIds, loadedIndex, fontSizes;
	private static byte loadMode;
	/**
	 * 24 flag bits from the header; loadCharMap counts the set bits below a map id to find that
	 * map's place in the charmap resource.
	 */
	private static int flagBits;
	private static String[] localeNames;
	private static byte[] localeFlags;
	private static byte localeIndex = 0;
	private static int[] drawPos = new int[2];
	/**
	 * Left, top, right and bottom edge offsets of one glyph region; drawTextRange picks two of
	 * them by direction.
	 */
	private static int[] offsets = new int[4];
	private static byte[] tmpBytes = new byte[2];
	private static Graphics graphics;
	private static Object currentImage, currentData;
	/**
	 * -1 makes drawTextRange draw glyph regions from the image; other values skip drawing but
	 * still advance the pen.
	 */
	private static int fillIndex;
	/**
	 * Set by setLocale so loadPage rereads pages that are already loaded.
	 */
	private static boolean loadingAll = false;
	private static MIDlet midlet;


	/**
	 * The blob skips byte 0, copies bytes 1-7 as header, then has two shorts (entry count, total
	 * region count), the sorted codes, the glyph offsets and the glyph blob. The blob is two bytes
	 * per entry plus six per region: 3 entries and 4 regions give 6 + 24 = 30 bytes.
	 */
	public static Object parseData(Image image, byte[] data)
	{
		int p = 0;

		// get header
		byte[] header = new byte[11];
		System.arraycopy(data, 1, header, 0, 7);
		p += 8;
		header[7] = 0;
		// The first two header bytes double as advance and line direction; byte 7, the drawRegion
		// transform, starts at 0.
		header[8] = header[0];
		header[9] = header[1];

		// get font glyphs
		short mappedCount = readShort(data, p);
		p += 2;
		short count = readShort(data, p);
		p += 2;

		short[] charTable = new short[mappedCount];
		for (int i = 0; i < mappedCount; i++) {
			charTable[i] = readShort(data, p);
			p += 2;
		}

		short[] glyphOffsets = new short[mappedCount + 1];
		for (int i = 0; i < mappedCount; i++) {
			glyphOffsets[i] = readShort(data, p);
			p += 2;
		}
		// searchChar returns mappedCount on a miss, so this (short) 0xffff, which is -1, marks a
		// missing glyph.
		glyphOffsets[mappedCount] = (short) 0xffff;

		int fontffset = p;
		int fontSize = (mappedCount << 1) + count * 6;
		byte[] charWidths = new byte[fontSize];
		System.arraycopy(data, fontffset, charWidths, 0, fontSize);

		// create char-table index
		short[] charIndex = new short[256];
		// Only codes below 128 are indexed here; codes 128-255 are filled by remapChars once a
		// character map greater than 1 applies, and header[10] = 1 marks them unmapped.
		for (short i = 0; i < 128; i++) {
			charIndex[i] = (short) searchChar(charTable, i, 0, mappedCount - 1);
		}

		// create extra data structure
		header[10] = 1; // upper half of the index is not yet mapped

		// Bundle order read back by setData: image, header, codes, index, glyph offsets, glyph
		// blob, fill index.
		Object[] local = new Object[7];
		local[0] = image;
		local[1] = header;
		local[2] = charTable;
		local[3] = charIndex;
		local[4] = glyphOffsets;
		local[5] = charWidths;
		local[6] = new Integer(-1);

		return local;
	}

	/**
	 * Clears all font fields first, so null leaves no font selected. A bundle whose upper index
	 * was built for a different map id than the current locale's is remapped before use.
	 */
	public static void setData(Object data)
	{
		currentData = null;

		header = null;
		currentImage = null;
		charTable = null;
		charIndex = null;
		glyphOffsets = null;
		charWidths = null;

		if (data != null) {
			header = (byte[]) ((Object[]) data)[1];
			currentImage = ((Object[]) data)[0];
			fillIndex = ((Integer) ((Object[]) data)[6]).intValue();

			charTable = (short[]) ((Object[]) data)[2];
			charIndex = (short[]) ((Object[]) data)[3];
			glyphOffsets = (short[]) ((Object[]) data)[4];
			charWidths = (byte[]) ((Object[]) data)[5];

			if (fontSizes != null && header[10] != fontSizes[localeIndex] && fontSizes[localeIndex] > 1) {
				remapChars();
			}
		}

		currentData = data;
	}

	public static int getEmWidth() {
		return header[5] & 0xff;
	}

	public static int getLeading() {
		return header[2];
	}

	/**
	 * Ascent plus header[4] plus leading; for example 10 + 3 + 2 = 15.
	 */
	public static int getRowHeight() {
		return (header[3] & 0xff) + (header[4] & 0xff) + header[2];
	}

	public static void drawText(ByteText text, int x, int y, int anchor)
	{
		drawTextRange(text, 0, text.length, x, y, anchor);
	}

	/**
	* Move current cursor position by the width of given letter
	*/
	private static void moveCursor(int[] pos, int pixelsDistance)
	{
		// Direction codes: 1 moves right, 4 left, 2 down (+y), 8 up (-y); any other value leaves
		// the pen where it is.
		if (header[8] == 1) {
			pos[0] += pixelsDistance;
		} else if (header[8] == 4) {
			pos[0] -= pixelsDistance;
		} else if (header[8] == 2) {
			pos[1] += pixelsDistance;
		} else if (header[8] == 8) {
			pos[1] -= pixelsDistance;
		}
	}

	/**
	 * The anchor shift is computed as if text ran left to right (RIGHT subtracts the full width,
	 * HCENTER half, BASELINE the ascent, BOTTOM the row height) and then rotated into screen axes
	 * by advanceDir; for direction 2, x -= diffy and y += diffx.
	 */
	private static void drawTextRange(ByteText text, int start, int length, int x, int y, int anchor)
	{
		int ascent = header[3] & 0xff;
		int height = getRowHeight();

		byte advanceDir = header[8], lineDir = header[9];
		boolean usePalette = (fillIndex != -1);

		int diffx = 0, diffy = 0;

		// horizontal
		if ((anchor & Graphics.RIGHT) != 0) {
			diffx = 0 - measureRange(text, start, length);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			diffx = 0 - (measureRange(text, start, length) >> 1);
		}

		// vertical
		if ((anchor & Graphics.BASELINE) != 0) {
			diffy = 0 - ascent;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			diffy = 0 - height;
		}

		if (advanceDir == 1) { // normal text direction (left to right)
			x += diffx;
			y += diffy;
		} else if (advanceDir == 4) { // upside down
			x -= diffx;
			y -= diffy;
		} else if (advanceDir == 2) { // turned left (rotated CCW)
			x -= diffy;
			y += diffx;
		} else if (advanceDir == 8) { // turned right (rotated CW)
			x += diffy;
			y -= diffx;
		}

		drawPos[0] = x;
		drawPos[1] = y;

		Object reg = null;

		byte fontSize = (byte) (text.flags & 127);

		// Picks which entry of offsets[] (left, top, right or bottom edge) gives the screen x and
		// y of a region for this direction pair. For advanceDir 1 this gives xindex 0 and yindex 1.
		byte xindex = (byte) ((advanceDir & 5) != 0 ? (advanceDir & 4) >> 1 : ((lineDir & 1) << 1) + ((~lineDir & 2) >> 1));
		byte yindex = (byte) ((advanceDir & 0xa) != 0 ? (advanceDir & 8) >> 2 : (lineDir & 2) + (~lineDir & 1));
		for (int invCharId, i = start; i < start + length; i++) {
			// read character
			if ((invCharId = text.charAt(i)) == 173 && i != start + length - 1) {
				// soft hyphen - process only if last character on line
				continue;
			}

			// read character width
			short charId;
			// getGlyph returns -1 both for codes absent from the font and for upper codes in text
			// whose map id differs from the current one.
			int charWidth = getCharWidth(charId = getGlyph((short) invCharId, fontSize));

			// draw character
			if (charId == -1) {
				// A space without a glyph just advances by the missing-glyph width.
				if (invCharId != 32) {
					// draw missing glyph marker
					int col = graphics.getColor();
					graphics.setColor(0, 255, 0);
					graphics.fillRect(drawPos[0], drawPos[1], charWidth, height);
					graphics.setColor(255, 0, 0);
					graphics.drawLine(drawPos[0], drawPos[1], drawPos[0] + charWidth, drawPos[1] + height);
					graphics.drawLine(drawPos[0], drawPos[1] + height, drawPos[0] + charWidth, drawPos[1]);
					graphics.setColor(col);
				}

				moveCursor(drawPos, charWidth);
			} else {
				// Byte charId is the width used by getCharWidth; then come the region count and,
				// per region, unsigned source x and y, signed offsets ox and oy, and unsigned
				// width and height.
				int gOffset = charId + 1;
				byte[] glyphData = charWidths;
				int regions = glyphData[gOffset++] & 0xff;
				for (int j = 0; j < regions; j++) {
					int sx = glyphData[gOffset++] & 0xff;
					int sy = glyphData[gOffset++] & 0xff;
					int ox = glyphData[gOffset++], oy = glyphData[gOffset++];
					int sw = glyphData[gOffset++] & 0xff, sh = glyphData[gOffset++] & 0xff;

					// Mirrored edges serve reversed directions: with ox 1 and sw 5 the right-side
					// offset is -6.
					offsets[0] = ox;
					offsets[1] = oy - ascent;
					offsets[2] = -ox - sw;
					offsets[3] = ascent - oy - sh;

					int dx = drawPos[0] + offsets[xindex], dy = drawPos[1] + offsets[yindex];
					if (!usePalette) {
						Image image = (Image) currentImage;
						// header[7] is the transform passed to drawRegion; parseData sets it to 0.
						int flip = header[7];
						graphics.drawRegion(image, sx, sy, sw, sh, flip, dx, dy, 0);
					}
				}
				moveCursor(drawPos, charWidth);
			}
		}

	}

	/**
	 * Expects wrapText's layout: lines[0] is the line count and line j runs from lines[j] to
	 * lines[j + 1], so start counts from 1.
	 */
	public static void drawLines(ByteText data, short[] lines, int start, int numLines, int x, int y, int anchor)
	{
		int stepX = 0, stepY = 0;
		int lineHeight = getRowHeight();

		// emulate vertical anchor behavior
		int diff = 0;
		// The block is lines times row height minus one leading; 3 lines of 15 with leading 2 give
		// (45 - 2) >> 1 = 21. The vertical bit is then replaced by TOP so each line is placed from
		// its top and only the horizontal bits pass through.
		if ((anchor & Graphics.VCENTER) != 0) {
			diff = (lines[0] * lineHeight - header[2]) >> 1;
			anchor ^= Graphics.VCENTER;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			diff = lines[0] * lineHeight - header[2];
			anchor ^= Graphics.BOTTOM;
		}

		anchor |= Graphics.TOP;

		// Line direction uses moveCursor's codes: 1 steps lines along +x, 4 along -x, 2 along +y,
		// anything else along -y, and diff shifts the first line back against that step.
		if (header[9] == 1) { // normal text direction (left to right)
			x -= diff;
			stepX = lineHeight;
		} else if (header[9] == 4) { // upside down
			x += diff;
			stepX = -lineHeight;
		} else if (header[9] == 2) { // turned left (rotated CCW)
			y -= diff;
			stepY = lineHeight;
		} else { // turned right (rotated CW)
			y += diff;
			stepY = -lineHeight;
		}

		// read end of line
		short eol = lines[(lines[0] & 0xffff) + 2];

		for (int j = start; j < start + numLines; j++) {
			int offset = lines[j] & 0xffff;
			int len = (lines[j + 1] & 0xffff) - offset;
			short letter = data.charAt((lines[j + 1] & 0xffff) - 1);

			// check end of line
			if (letter == eol || letter == ' ') {
				len--;
			}

			drawTextRange(data, offset, len, x, y, anchor);

			// move position
			x += stepX;
			y += stepY;
		}
	}

	/**
	 * A caller's array is used in place without growing, so it must be large enough. With null,
	 * the shared lineBreaks grows in steps of 50 and a trimmed copy is returned.
	 */
	public static short[] wrapText(ByteText data, short[] lineOffsets, int lineWidth, short offset)
	{
		Object reg = null;
		short length = data.length;

		int width = 0, sinceBreak = 0, spos = -1;
		int next = 2;

		boolean createStore = lineOffsets == null;

		// wrap text
		if (lineOffsets == null) {
			if (lineBreaks == null) {
				lineBreaks = new short[50];
			}

			lineOffsets = lineBreaks;
		}

		byte fontSize = (byte) (data.flags & 127);

		lineOffsets[1] = 0;
		for (int invCharId, i = 0; i < length; i++) {
			invCharId = data.charAt(i);

			// check buffer
			if (next + 3 >= lineOffsets.length && createStore) {
				// need more buffer space
				lineBreaks = new short[lineOffsets.length + 50];
				System.arraycopy(lineOffsets, 0, lineBreaks, 0, lineOffsets.length);
				lineOffsets = lineBreaks;
			}

			// check line break
			if (invCharId == '|') {
				lineOffsets[next++] = (short)(i + 1);
				width = sinceBreak = 0;
				spos = -1;
				continue;
			}

			// get character width
			int charWidth = getCharWidth(getGlyph((short) invCharId, fontSize));
			// width is the current line's width; sinceBreak is the width since the last break point.
			width += charWidth;
			sinceBreak += charWidth;

			// check if we exceeded line width
			if (width > lineWidth) {
				// With no break point, the line breaks before this character and the new line
				// starts at its width: widths of 8 and a limit of 20 give 16, then 24, so the
				// break is at index 2 with width 8.
				if (spos == -1) {
					// character doesnt fit, move it to next line
					lineOffsets[next++] = (short)(i);
					width = charWidth;
					sinceBreak = 0;
				} else {
					// wrap line to latest space
					lineOffsets[next++] = (short)(spos + 1);
					spos = -1;
					width = sinceBreak;
					sinceBreak = 0;
				}
			} else if (invCharId == ' ' || invCharId == 173) {
				spos = i;
				sinceBreak = 0;
			}
		}

		// next - 1 is the number of line starts, the first one at index 1.
		lineOffsets[0] = (short)(next - 1);

		lineOffsets[next] = (short)length;
		lineOffsets[next + 1] = '|';

		if (createStore) {
			// create smaller array
			short[] array = new short[next + 2];
			System.arraycopy(lineOffsets, 0, array, 0, array.length);
			lineOffsets = array;
		}

		return lineOffsets;
	}

	public static int measureText(ByteText data)
	{
		return measureRange(data, 0, data.length);
	}

	/**
	 * Sums getCharWidth for each code, so each includes header[6] spacing and missing glyphs count
	 * header[5].
	 */
	public static int measureRange(ByteText text, int start, int length)
	{
		int w = 0;
		Object reg = null;

		byte fontSize = (byte) (text.flags & 127);

		for (int invCharId, i = start; i < start + length; i++) {
			// read character
			invCharId = text.charAt(i);

			// read character width and advance position
			w += getCharWidth(getGlyph((short) invCharId, fontSize));
		}

		return w;
	}

	private static boolean isLoaded(int page)
	{
		byte index = pageIds[page];
		// Slots are shared, so a filled slot counts as loaded only if it holds this page.
		if (pageData[index] == null || loadedIndex[index] != page) {
			return false;
		}
		return true;
	}

	/**
	 * Load page data into memory
	 */
	public static int loadPage(int page)
	{
		// Returns the page's entry count; loadingAll forces a reread after a locale change.
		if (isLoaded(page) && !loadingAll) {
			return pageCounts[page];
		}

		InputStream in = null;
		try {
			// load page data
			byte locale = (byte) ((pageFlags[page] & 64) == 0 ? localeIndex : 0);

			if (loadMode == 0) {
				// all pages in one file
				in = midlet.getClass().getResourceAsStream("/t_" + localeNames[locale]);
				// Skips every earlier page's offsets and data in the combined file. Each page
				// takes (count + 1) * 2 offset bytes plus its data size; skipBytes repeats a skip
				// that passes fewer bytes.
				for (int i = 1; i < page; i++) {
					// Page 0 lives in the header, so skipping starts at page 1. Flag-64 pages
					// appear only in locale 0's file, so other locales' files skip only their own
					// pages.
					if ((pageFlags[i] & 64) == 0 || locale == 0) {
						new DataInputStream(in).skipBytes(((pageCounts[i] + 1) << 1) + (pageSizes[locale][i] & 0xffff));
					}
				}
			} else if (loadMode == 1) {
				// one file per page
				in = midlet.getClass().getResourceAsStream("/t_" + localeNames[locale] + page);
			}

			// One extra offset ends the last entry, so entry k spans offsets k to k + 1.
			int i, count = pageCounts[page] + 1;
			byte index = pageIds[page];

			// offsets
			if (pageOffsets[index] == null) {
				pageOffsets[index] = new short[pageSlots[index]];
			}

			for (i = 0; i < count; i++) {
				tmpBytes[0] = (byte) in.read();
				tmpBytes[1] = (byte) in.read();
				pageOffsets[index][i] = readShort(tmpBytes, 0);
			}

			// data
			if (pageData[index] == null) {
				pageData[index] = new byte[maxPageSize[index] & 0xffff];
			}

			// Bytes read follow this locale's size; the buffer was sized for the largest page of
			// the slot.
			for (i = 0; i < (pageSizes[locale][page] & 0xffff); i++) {
				pageData[index][i] = (byte) in.read();
			}

			// store index
			loadedIndex[index] = (byte) page;

			in.close();
		} catch (IOException e) {
		}

		return pageCounts[page];
	}

	/**
	 * Read text table header
	 */
	public static int readHeader(byte[] data)
	{
		if (midlet == null) {
			return 0;
		}

		int p = 0;

		byte version = data[p++];
		if (version != 0x01) {
			return 0;
		}

		// mode and similar
		loadMode = data[p++];

		// charmap flags
		int flags = (data[p++] & 0xff);
		flags = (flags << 8) | (data[p++] & 0xff);
		flags = (flags << 8) | (data[p++] & 0xff);
		flagBits = flags;

		short mappedCount = readShort(data, p);
		p += 2;

		byte locales = data[p++];
		int numPages = data[p++];
		int numSlots = data[p++];
		// The header stores both counts minus one; a byte of 4 gives 5 entries. numPages sizes the
		// slot arrays and numSlots the per-page arrays.
		numPages++;
		numSlots++;

		fontSizes = new byte[locales];
		localeNames = new String[locales];
		localeFlags = new byte[locales];
		pageCounts = new short[numSlots];
		pageFlags = new byte[numSlots];
		pageIds = new byte[numSlots];
		pageSizes = new short[locales][numSlots];
		maxPageSize = new short[numSlots];
		pageSlots = new short[numSlots];
		loadedIndex = new byte[numSlots];
		pageData = new byte[numPages][];
		pageOffsets = new short[numPages][];

		// default page
		pageCounts[0] = mappedCount;
		// Each locale holds mappedCount + 1 default-page offsets in one array; with 10 entries and
		// 3 locales that is 33 shorts, locale j at j * 11.
		short plus = (short)(mappedCount + 1);
		for (int j = 0; j < locales; j++) {
			localeNames[j] = new String(data, p, 5).trim();
			p += 5;
			fontSizes[j] = data[p++];
			localeFlags[j] = data[p++];

			// load default page offsets
			if (mappedCount > 0) {
				if (pageOffsets[0] == null) {
					pageOffsets[0] = new short[locales * plus];
				}

				for (int i = 0; i < plus; i++) {
					pageOffsets[0][j * plus + i] = readShort(data, p);
					p += 2;
				}
			}
		}

		if (mappedCount > 0) {
			// The final offset of the last locale is the total byte size of the default-page data.
			short glyphSize = pageOffsets[0][(locales * plus) - 1];
			pageData[0] = new byte[glyphSize];
			System.arraycopy(data, p, pageData[0], 0, glyphSize);
			p += glyphSize;
		}

		// other pages
		for (int i = 1; i < numSlots; i++) {
			// The top two bits are page flags, the low six the storage slot.
			pageFlags[i] = (byte)(data[p] & 0xc0);
			pageIds[i] = (byte)(data[p] & 0x3f);
			p++;
			pageCounts[i] = readShort(data, p);
			p += 2;

			// calculate page slots and max page size
			if (pageCounts[i] + 1 > pageSlots[pageIds[i]]) {
				pageSlots[pageIds[i]] = (short)(pageCounts[i] + 1);
			}

			for (int j = 0; j < locales; j++) {
				pageSizes[j][i] = readShort(data, p);
				if ((pageSizes[j][i] & 0xffff) > (maxPageSize[pageIds[i]] & 0xffff)) {
					// store maximum page size
					maxPageSize[pageIds[i]] = pageSizes[j][i];
				}
				p += 2;
			}
		}

		// load character map for current locale
		if (fontSizes[localeIndex] > 1) {
			loadCharMap(fontSizes[localeIndex]);
		}

		return locales;
	}

	/**
	 * Returns the text entry with the given id from the default page
	 */
	public static ByteText getPage(int id, ByteText data)
	{
		int i = 0 + (pageCounts[0] + 1) * id;

		// create ByteText object
		ByteText text = new ByteText();
		text.data = pageData[0];
		text.offset = pageOffsets[0][i];
		text.length = (short)((pageOffsets[0][i + 1] - pageOffsets[0][i]) >> 1);
		text.flags = 0;

		return text;
	}

	/**
	 * Returns the text entry with the given global index
	 */
	public static ByteText getPageByIndex(int j, ByteText data)
	{
		// Walks cumulative counts, page 0 included: counts {3, 5, 4} and j 6 give page 1, local
		// index 3.
		int page = -1;
		int sum = 0;
		for (int i = 0; i < pageCounts.length; i++) {
			// find the page holding this index
			sum += pageCounts[i];
			if (j < sum) {
				page = i;
				break;
			}
		}

		// calculate local index
		int index = j - (sum - pageCounts[page]);

		// Reads the page's slot, so the page must have been loaded with loadPage first.
		byte m = pageIds[page];
		byte locale = fontSizes[localeIndex];

		// create text object
		ByteText text = new ByteText();
		text.data = pageData[m];
		text.offset = pageOffsets[m][index] & 0xffff;
		text.length = (short)((pageOffsets[m][index + 1] & 0xffff) - (pageOffsets[m][index] & 0xffff));
		// Any flag bit makes the entry use the base charset (flags 0); otherwise flags carry the
		// current map id for getGlyph.
		if ((pageFlags[page] & ~63) != 0) {
			// page uses the base charset
			locale = 0;
		}
		if (locale == 0) {
			text.length >>= 1;
		}
		text.flags = locale;

		return text;
	}

	/**
	 * An out-of-range pos keeps the current locale. Loaded pages that are not flagged 64 are
	 * reread, and the character map is reloaded only if the map id changes to one above 1. Returns
	 * whether localeIndex now equals pos.
	 */
	public static boolean setLocale(int pos)
	{
		int old = localeIndex;

		if (localeNames != null) {
			// switch to requested locale
			if (pos >= 0 && pos < localeNames.length) {
				localeIndex = (byte) pos;
			}
		}

		if (localeIndex != old) {
			// reload loaded pages
			loadingAll = true;
			for (int i = 1; i < pageIds.length; i++) {
				if (isLoaded(i) && (pageFlags[i] & 64) == 0) {
					loadPage(i);
				}
			}
			loadingAll = false;

			// load character map
			if (fontSizes[localeIndex] != fontSizes[old]) {
				if (fontSizes[localeIndex] > 1) {
					loadCharMap(fontSizes[localeIndex]);
				}
			}
		}

		return localeIndex == pos;
	}

	public static void setMidlet(MIDlet m)
	{
		midlet = m;
	}

	/**
 	 * Select locale to use for app
	 */
	public static int selectLocale(int method)
	{
		if (localeNames.length == 1) {
			return 0;
		}

		String key = midlet.getAppProperty("Force-Locale");
		String[] locales;

		// prepare locales
		locales = new String[localeNames.length];
		System.arraycopy(localeNames, 0, locales, 0, locales.length);

		// decide advanced properties
		int l = 0;
		if (key == null) {
			l = 2;
		} else {
			key = key.toLowerCase().trim();
			if (key.length() < 2) {
				l = 2;
			} else if (key.equals("menu")) {
				l = 1;
			} else if (key.startsWith("auto-")) {
				l = 3;
				key = key.substring(5);
			} else {
				l = 4;
			}
		}

		// prepare locales
		for (int i = 0; i < locales.length; i++) {
			if (locales[i].length() > 2) {
				String lo = locales[i].substring(0, 2);

				boolean ex = true;
				for (int j = 0; j < locales.length; j++) {
					if (i != j) {
						if (locales[j].startsWith(lo)) {
							ex = false;
							break;
						}
					}
				}
				if (ex) {
					locales[i] = lo;
				}
			}
		}

		if (l == 2 || l == 3 || l == 1) { // Auto-Default, or Menu, or Auto- Default
			// auto-detect method
			method = findLocaleIndex(locales);
			if (l == 1 && method >= 0) { // Menu
				method = -1 - method;
			}
		}

		if (l == 4 || (l == 3 && method == -1)) { // Explicit, or Auto- Explicit fallback
			// find setting
			for (int j = 0; j < locales.length; j++) {
				// The first name that prefixes the key wins; with no match, method keeps its
				// passed-in value, and only -1 falls back to the system locale.
				if (key.startsWith(locales[j])) {
					method = j;
					break;
				}
			}
		}

		if (l == 4 && method == -1) {
			// explicit setting not found, fallback to Default
			method = findLocaleIndex(locales);
		}

		return method;
	}

	public static void setGraphics(Graphics g)
	{
		graphics = null;
		graphics = g;
	}

	/**
	 * Big-endian signed short: bytes 0x01 0x02 give 258.
	 */
	private static short readShort(byte[] data, int offset) {
		return (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
	}

	static final short getCharMapping(short c) {
		return charMap[c - 128];
	}

	/**
	 * Uses the lowercased system locale. Any name longer than it and starting with it makes the
	 * result -1, for example "en" against "en-us"; otherwise the first name that prefixes it wins:
	 * "de-at" against {"en", "de"} gives 1.
	 */
	private static byte findLocaleIndex(String[] localeNames) {
		byte i = -1;
		String m = System.getProperty("microedition.locale");
		if (m != null) {
			int size = (m = m.toLowerCase().trim()).length();
			if (size < 2) {
				return -1;
			}
			for (i = 0; i < localeNames.length; i++) {
				if (localeNames[i].length() > size && localeNames[i].startsWith(m)) {
					return -1;
				}
				if (m.startsWith(localeNames[i])) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Binary search over ascending unsigned values. A miss returns arr.length, which glyphOffsets
	 * turns into -1: {32, 65, 66} finds 65 at 1 and returns 3 for 67.
	 */
	private static int searchChar(short[] arr, int chr, int min, int max)
	{
		int mid, v;
		while (max >= min) {
			mid = (min + max) >> 1;
			v = arr[mid] & 0xffff;

			if (chr == v) {
				// found
				return mid;
			} else if (chr < v) {
				// try lower
				max = mid - 1;
			} else {
				// try higher
				min = mid + 1;
			}
		}
		return arr.length;
	}

	private static void loadCharMap(byte mapId)
	{
		// The map's place in the charmap resource is the number of set flag bits from 1 to mapId -
		// 1; each map is 128 shorts, hence the 256-byte skip. Bits 1 and 3 with mapId 4 give type
		// 2, a 512-byte skip.
		int type = 0;
		for (int i = 1; i < mapId; i++) {
			if ((flagBits & (1 << i)) != 0) {
				type++;
			}
		}

		if (charMap == null) {
			charMap = new short[128];
		}

		// load mapping
		try {
			InputStream in;
			(in = midlet.getClass().getResourceAsStream("/charmap")).skip(type << 8);
			for (int i = 0; i < 128; i++) {
				tmpBytes[0] = (byte) in.read();
				tmpBytes[1] = (byte) in.read();
				charMap[i] = readShort(tmpBytes, 0);
			}
			in.close();
		} catch (IOException e) {
		}

		// The installed font's upper index follows the new map at once.
		if (currentData != null) {
			// remap text table
			remapChars();
		}
	}

	private static void remapChars()
	{
		for (short i = 128; i < 256; i++) {
			// map text
			charIndex[i] = (short) searchChar(charTable, getCharMapping(i) & 0xffff, 0, charTable.length - 1);
		}
		// Records the map id so setData skips a repeat remap.
		header[10] = fontSizes[localeIndex];
	}

	/**
	 * Adds header[6] spacing to the glyph's width byte, or to header[5] for -1: spacing 1 and
	 * width 6 give 7.
	 */
	private static int getCharWidth(short glyphId)
	{
		int l = header[6] & 0xff;
		if (glyphId == -1) {
			return l + (header[5] & 0xff);
		}
		return l + (charWidths[glyphId & 0xffff] & 0xff);
	}

	private static short getGlyph(short invCharId, int font)
	{
		// Base-charset text (flags 0) binary-searches the code each time; other text uses the
		// prebuilt charIndex, whose upper half is valid only for the current map.
		if (font == 0) {
			return glyphOffsets[searchChar(charTable, invCharId, 0, charTable.length - 1)];
		} else if (invCharId >= 128 && font != fontSizes[localeIndex]) {
			return -1;
		}
		return glyphOffsets[charIndex[invCharId] & 0xffff];
	}

	private TextRenderer() {}
}
