/*
 * Turns the text sources under a data folder into binary resources in an output folder: fonts as a
 * PNG sheet plus a glyph table, a text header with per-locale UCS-2 text files, placeholder PNG
 * images, colour-swap palettes, a pack of MIDI sound clips and, for the second program, numbered
 * .v files that bundle several sections. main reads the font first. The glyph map it returns is
 * shared by the text check, the digit strips and the second program's font sheet. Most writers
 * split each source line on whitespace and read fields by position, so a short line throws on a
 * missing field. Every PNG goes through png and chunk, and every output is written whole by write.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build-time tool, not part of the MIDlet suite: turns the readable sources under src/data into
 * the binary resources the programs load from the jar root.
 *
 * Usage: java tools/BuildResources.java &lt;data folder&gt; &lt;output folder&gt;
 */
public class BuildResources {

    /**
     * Both arguments are required: args[0] is the data folder with f and m subfolders, and args[1]
     * is the output folder.
     */
    public static void main(String[] args) throws IOException {
        File data = new File(args[0]);
        File out = new File(args[1]);
        // Creates the output folder and any missing parents; files already there are replaced by
        // write.
        out.mkdirs();
        File f = new File(data, "f");
        // Fonts come first because the returned glyph map feeds writeTexts, writeImages and
        // writeProgramM below.
        Map<Integer, boolean[][]> glyphs = writeFonts(new File(f, "font.txt"), out);
        writeTexts(f, out, glyphs);
        writeImages(new File(f, "images.txt"), out, glyphs);
        writePalettes(new File(f, "palettes.txt"), out);
        writeSounds(new File(f, "sounds.txt"), out, "sounds.bin");
        writeProgramM(new File(data, "m"), out, glyphs);
    }

    /** Builds the /N.v section files that resources.txt lists. */
    static void writeProgramM(File dir, File out, Map<Integer, boolean[][]> glyphs) throws IOException {
        // A resources.txt line holds a file number, a section kind, then fields for that kind. The
        // map is a TreeMap keyed by file number, so files are written in ascending number order.
        // Sections keep the order of their lines, and several lines with the same number add
        // sections to one file.
        Map<Integer, List<byte[]>> files = new TreeMap<>();
        for (String line : lines(new File(dir, "resources.txt"))) {
            String[] parts = line.trim().split("\\s+");
            List<byte[]> sections = files.computeIfAbsent(Integer.parseInt(parts[0]), k -> new ArrayList<>());
            switch (parts[1]) {
                case "tables":
                    // tables returns one section per id in tables.txt, so this one line can add
                    // several sections.
                    sections.addAll(tables(new File(dir, "tables.txt")));
                    break;
                case "font":
                    // parts[2] is an RRGGBB hex colour. Adding alpha 0xff makes glyph pixels
                    // opaque, while the rest of the sheet stays zero and so transparent.
                    sections.add(png(mFontSheet(glyphs, 0xff000000 | Integer.parseInt(parts[2], 16)), null));
                    break;
                case "fontdata":
                    sections.add(mFontData(glyphs));
                    break;
                case "texts":
                    sections.add(mTexts(new File(dir, "texts.txt")));
                    break;
                case "image":
                    // The fields are width, height, hex colour and an optional cell count. The
                    // placeholder is that many cells wide in one strip, e.g. width 16 with 3 cells
                    // gives a 48-pixel-wide image.
                    int cells = parts.length > 5 ? Integer.parseInt(parts[5]) : 1;
                    sections.add(png(placeholder(Integer.parseInt(parts[2]) * cells, Integer.parseInt(parts[3]),
                            Integer.parseInt(parts[4], 16)), null));
                    break;
                case "frames":
                    // The fields are width, height and cell count, the same numbers an image line
                    // uses for its strip.
                    sections.add(frames(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4])));
                    break;
                case "midi":
                    // midi reads the program from index 1 and the notes from index 2 of its array.
                    // Dropping the file number therefore makes index 1 parts[2] and the notes
                    // parts[3] onward.
                    sections.add(midi(Integer.parseInt(parts[2]), java.util.Arrays.copyOfRange(parts, 1, parts.length)));
                    break;
                default:
                    // An unknown kind still takes a slot with an empty section, so the indexes of
                    // later sections don't shift.
                    sections.add(new byte[0]);
            }
        }
        for (Map.Entry<Integer, List<byte[]>> file : files.entrySet()) {
            List<byte[]> sections = file.getValue();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            // The layout is an int section count, an int end of data, one int offset per section,
            // then the sections back to back. The first section starts after the 8-byte head and
            // the offset table. Example: sections of 10 and 20 bytes get offsets 16 and 26 and end
            // 46.
            int offset = 8 + 4 * sections.size();
            int end = offset;
            for (byte[] section : sections) {
                end += section.length;
            }
            stream.writeInt(sections.size());
            stream.writeInt(end);
            for (byte[] section : sections) {
                stream.writeInt(offset);
                offset += section.length;
            }
            for (byte[] section : sections) {
                stream.write(section);
            }
            // A file over 60000 bytes stops the build with an exception instead of being written.
            if (bytes.size() > 60000) {
                throw new IOException("/" + file.getKey() + ".v is over 60000 bytes");
            }
            write(out, file.getKey() + ".v", bytes.toByteArray());
        }
    }

    /** tables.txt: an id, then int32 values over one or more lines, up to the next id. */
    static List<byte[]> tables(File file) throws IOException {
        // While a table is read, sections holds a null placeholder for it. After each line that
        // placeholder is replaced with a snapshot of all bytes so far, so a table spread over
        // several lines ends up as one section.
        List<byte[]> sections = new ArrayList<>();
        ByteArrayOutputStream bytes = null;
        for (String line : lines(file)) {
            // A line that begins with a non-blank character starts a new table. Its leading id is
            // cut off, and only its position in the file counts. The file's first line must be
            // such an id line, because bytes stays null until one is seen.
            if (!Character.isWhitespace(line.charAt(0))) {
                bytes = new ByteArrayOutputStream();
                sections.add(null);
                line = line.substring(line.indexOf(' '));
            }
            // A fresh DataOutputStream per line writes straight into the same byte buffer of the
            // current table.
            DataOutputStream stream = new DataOutputStream(bytes);
            // Each value becomes a big-endian 4-byte int; a value that is not an integer throws
            // NumberFormatException.
            for (String value : line.trim().split("\\s+")) {
                stream.writeInt(Integer.parseInt(value));
            }
            sections.set(sections.size() - 1, bytes.toByteArray());
        }
        return sections;
    }

    /**
     * Cell size of the second program's font sheet: 5 glyph columns plus one spacing column, and 9
     * rows for body and descender.
     */
    static final int M_CELL_WIDTH = 6;
    static final int M_CELL_HEIGHT = 9;

    /** The ASCII glyphs 32-126 of the 5x9 font (body and descender rows), 16 a row, in one colour. */
    static int[][] mFontSheet(Map<Integer, boolean[][]> glyphs, int argb) {
        // 95 codes in 16 columns need 6 rows, so the sheet is 96 x 54 pixels with one cell unused.
        int[][] pixels = new int[6 * M_CELL_HEIGHT][16 * M_CELL_WIDTH];
        for (int code = 32; code < 127; code++) {
            boolean[][] cell = glyphs.get(code);
            // Example: 'A' (65) is index 33, which is column 1 and row 2, giving x0 6 and y0 18.
            int x0 = (code - 32) % 16 * M_CELL_WIDTH;
            int y0 = (code - 32) / 16 * M_CELL_HEIGHT;
            // Codes without a glyph leave their cell transparent.
            for (int row = 0; cell != null && row < M_CELL_HEIGHT; row++) {
                for (int col = 0; col < 5; col++) {
                    // The +2 skips the two capital-accent rows of the shared 11-row cell, so
                    // accents above capitals are not drawn on this sheet.
                    if (cell[row + 2][col]) {
                        pixels[y0 + row][x0 + col] = argb;
                    }
                }
            }
        }
        return pixels;
    }

    /** The glyph table of that sheet: one part a glyph, a cell wide and high, advancing 6 pixels. */
    static byte[] mFontData(Map<Integer, boolean[][]> glyphs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeByte(32);
        stream.writeByte(0);                           // no direct index tables
        stream.writeShort(0);
        stream.writeByte(1);
        stream.writeByte(0);                           // ascent
        stream.writeByte(M_CELL_HEIGHT);               // glyph height above the pen
        stream.writeByte(1);                           // leading
        stream.writeByte(M_CELL_WIDTH);                // advance of a missing glyph
        // There is one entry for each code 32..126, 95 in all. Both counts below are 95 because
        // each glyph has exactly one region.
        int count = 127 - 32;
        stream.writeShort(count);
        stream.writeShort(count);
        for (int code = 32; code < 127; code++) {
            stream.writeShort(code);
        }
        // Each glyph record below is exactly 8 bytes, so record i starts at byte 8*i of the record
        // block.
        for (int i = 0; i < count; i++) {
            stream.writeShort(8 * i);
        }
        for (int code = 32; code < 127; code++) {
            // Each record is the advance, a region count, the cell's x and y on the sheet (worked
            // out as in mFontSheet), two zero bytes, then cell width and height.
            stream.writeByte(M_CELL_WIDTH);
            stream.writeByte(1);
            stream.writeByte((code - 32) % 16 * M_CELL_WIDTH);
            stream.writeByte((code - 32) / 16 * M_CELL_HEIGHT);
            stream.writeByte(0);
            stream.writeByte(0);
            stream.writeByte(M_CELL_WIDTH);
            stream.writeByte(M_CELL_HEIGHT);
        }
        return bytes.toByteArray();
    }

    /** The text header: one locale, one byte a character, every text in entry 0. */
    static byte[] mTexts(File file) throws IOException {
        // Entries are sorted by id so that count can come from the last key. Each line needs a
        // space after its id, or substring throws.
        Map<Integer, String> texts = new TreeMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                int space = line.indexOf(' ');
                texts.put(Integer.parseInt(line.substring(0, space)), line.substring(space + 1));
            }
        }
        // The count is the highest id plus one, and an empty texts.txt makes lastKey throw. Gaps
        // are filled with "-" below; e.g. ids 0 and 2 alone give count 3.
        int count = ((TreeMap<Integer, String>) texts).lastKey() + 1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeByte(0);
        stream.writeByte(0);
        stream.writeShort(count);
        stream.writeByte(1);
        stream.writeByte(0);
        stream.writeByte(0);
        stream.writeBytes("en   ");
        stream.writeByte(1);
        stream.writeByte(0);
        // There is one offset per id plus a closing one after the loop, so text i spans offsets i
        // to i+1; e.g. "Go", "-", "Hi" give 0, 2, 3, 5. Offsets are shorts, so the text data must
        // stay under 65536 bytes.
        for (int id = 0; id < count; id++) {
            stream.writeShort(data.size());
            // One byte per character; the US_ASCII encoder turns characters outside ASCII into
            // '?'.
            data.write(texts.getOrDefault(id, "-").getBytes(StandardCharsets.US_ASCII));
        }
        stream.writeShort(data.size());
        stream.write(data.toByteArray());
        return bytes.toByteArray();
    }

    /** A blank placeholder: the colour with a darker one-pixel edge. */
    static int[][] placeholder(int width, int height, int rgb) {
        // Every pixel is opaque. The edge is one pixel on each side, so an image 1 or 2 pixels
        // wide is all edge.
        int[][] pixels = new int[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean edge = x == 0 || y == 0 || x == width - 1 || y == height - 1;
                pixels[y][x] = 0xff000000 | (edge ? darker(rgb) : rgb);
            }
        }
        return pixels;
    }

    /** Frame data of a strip of cells, big-endian: sequence n is one still frame of cell n. */
    static byte[] frames(int width, int height, int cells) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.write(new byte[3]);
        stream.writeByte(1);
        // The cell count is written twice, one byte each time, so it must stay under 256.
        stream.writeByte(cells);
        stream.writeByte(cells);
        // Ten runs of one short per cell. Run 0 holds each cell's x in the strip, runs 2, 3, 6 and
        // 7 hold its width and height, and the rest are 0. Example: width 16 and 3 cells give run
        // 0 = 0, 16, 32.
        int[][] runs = new int[10][cells];
        for (int i = 0; i < cells; i++) {
            runs[0][i] = i * width;
            runs[2][i] = width;
            runs[3][i] = height;
            runs[6][i] = width;
            runs[7][i] = height;
        }
        for (int[] run : runs) {
            for (int value : run) {
                stream.writeShort(value);
            }
        }
        // Four more runs per cell follow: width, height, then two zero runs.
        for (int run = 0; run < 4; run++) {
            for (int i = 0; i < cells; i++) {
                stream.writeShort(run == 0 ? width : run == 1 ? height : 0);
            }
        }
        for (int i = 0; i < cells; i++) {
            stream.writeByte(1);                       // one frame
        }
        for (int i = 0; i < cells; i++) {
            stream.writeByte(1);                       // one frame a second, no loop
        }
        for (int i = 0; i < cells; i++) {
            // Sequence i points at cell i, followed by three zero bytes.
            stream.write(new byte[] {(byte) i, 0, 0, 0});
        }
        return bytes.toByteArray();
    }

    /** The lines of a source file without comments (#) and blank lines. */
    static List<String> lines(File file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // A comment line must have # as its very first character, so an indented # line is
            // kept. Lines of only whitespace are dropped.
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    static void write(File out, String name, byte[] bytes) throws IOException {
        // Replaces any existing file of that name in full.
        try (FileOutputStream stream = new FileOutputStream(new File(out, name))) {
            stream.write(bytes);
        }
    }

    static final String[] LOCALES = {"en", "fr", "it", "de", "es"};
    /**
     * First id of page 2; the ids below it, except 0, make up page 1.
     */
    static final int FIRST_PAGE2_ID = 200;

    /**
     * Text id 0 of each locale is its language name (the default page); ids 1..199 are page 1 and
     * 200.. page 2. Every page is stored as UCS-2.
     */
    static void writeTexts(File dir, File out, Map<Integer, boolean[][]> glyphs) throws IOException {
        // Each locale file holds an id, a single space, then the text to the end of the line, so
        // texts may contain spaces. A duplicate id keeps the last line.
        List<Map<Integer, String>> locales = new ArrayList<>();
        for (String locale : LOCALES) {
            Map<Integer, String> texts = new TreeMap<>();
            for (String line : lines(new File(dir, "text_" + locale + ".txt"))) {
                int space = line.indexOf(' ');
                texts.put(Integer.parseInt(line.substring(0, space)), line.substring(space + 1));
            }
            locales.add(texts);
        }
        // English sets the count, so its ids must run 0..count-1 with no gap. Every other locale
        // must hold each of those ids, and any extra ids in them are ignored.
        int count = locales.get(0).size();
        for (int l = 0; l < LOCALES.length; l++) {
            for (int id = 0; id < count; id++) {
                String text = locales.get(l).get(id);
                if (text == null || text.isEmpty()) {
                    throw new IOException("text " + id + " missing in " + LOCALES[l]);
                }
                for (char c : text.toCharArray()) {
                    // Every character, composed accented letters included, must be in the glyph
                    // map, or the build stops and names the text and the character.
                    if (!glyphs.containsKey((int) c)) {
                        throw new IOException("text " + id + " of " + LOCALES[l] + ": no glyph for " + c);
                    }
                }
            }
        }
        // Page 1 is ids 1..199 and page 2 is ids 200..count-1, so each locale needs at least the
        // ids up to 199 for page 1 to be built.
        int[][] pageRanges = {{1, FIRST_PAGE2_ID}, {FIRST_PAGE2_ID, count}};
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hdr = new DataOutputStream(header);
        hdr.writeByte(1);             // version
        hdr.writeByte(0);             // all pages of a locale in one file
        hdr.writeByte(0);             // no char maps
        hdr.writeShort(0);
        hdr.writeShort(1);            // default page: one entry, the language name
        hdr.writeByte(LOCALES.length);
        hdr.writeByte(2);             // storage slots - 1
        hdr.writeByte(2);             // pages - 1
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (int l = 0; l < LOCALES.length; l++) {
            // The locale code is padded or cut to exactly 5 ASCII bytes.
            hdr.write((LOCALES[l] + "     ").substring(0, 5).getBytes(StandardCharsets.US_ASCII));
            hdr.writeByte(0);         // UCS-2 text
            hdr.writeByte(0);
            // Start and end of this locale's name in the names pool, in bytes. E.g. "English" in
            // UTF-16BE is 14 bytes, so en gets 0 and 14, and the next locale starts at 14.
            hdr.writeShort(names.size());
            names.write(locales.get(l).get(0).getBytes(StandardCharsets.UTF_16BE));
            hdr.writeShort(names.size());
        }
        hdr.write(names.toByteArray());
        List<byte[]> files = new ArrayList<>();
        for (int l = 0; l < LOCALES.length; l++) {
            files.add(new byte[0]);
        }
        for (int page = 0; page < pageRanges.length; page++) {
            int first = pageRanges[page][0];
            int end = pageRanges[page][1];
            // Each page writes its storage slot, its number of texts, then one text size per
            // locale in LOCALES order.
            hdr.writeByte(page + 1);  // storage slot
            hdr.writeShort(end - first);
            for (int l = 0; l < LOCALES.length; l++) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                DataOutputStream offsets = new DataOutputStream(block);
                // Offsets are byte offsets into the page's UCS-2 text, two bytes a character; e.g.
                // "Play" then "Quit" give 0, 8, 16.
                for (int id = first; id < end; id++) {
                    offsets.writeShort(text.size());
                    text.write(locales.get(l).get(id).getBytes(StandardCharsets.UTF_16BE));
                }
                offsets.writeShort(text.size());
                // Offsets are stored as shorts, so page text over 0xffff bytes can't be addressed
                // and stops the build.
                if (text.size() > 0xffff) {
                    throw new IOException("text page " + (page + 1) + " too large");
                }
                hdr.writeShort(text.size());
                block.write(text.toByteArray());
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                // Page blocks are appended, so each t_ file holds page 1's offsets and text
                // followed by page 2's.
                file.write(files.get(l));
                file.write(block.toByteArray());
                files.set(l, file.toByteArray());
            }
        }
        write(out, "hdr", header.toByteArray());
        for (int l = 0; l < LOCALES.length; l++) {
            write(out, "t_" + LOCALES[l], files.get(l));
        }
    }

    /**
     * Row indexes of the shared glyph cell: rows 0-1 hold accents above capitals, rows 2-8 the
     * body and rows 9-10 the descender.
     */
    static final int CELL_ROWS = 11;      // 2 rows for capital accents, 7 body rows, 2 descender rows
    static final int ASCENT = 9;
    static final int DESCENT = 2;

    /**
     * font.txt holds 5x9 glyphs (space and hash are named) (7 body rows and 2 descender rows); accented letters are made
     * from a base letter and an accent mark. Three fonts are written: font_small, its bold form
     * and font_large at twice the size.
     */
    static Map<Integer, boolean[][]> writeFonts(File file, File out) throws IOException {
        Map<Integer, boolean[][]> glyphs = new TreeMap<>();
        Map<String, String[]> accents = new LinkedHashMap<>();
        List<String[]> composed = new ArrayList<>();
        // Lines come in three kinds: accent name row1 row2; compose char base accent; or a glyph
        // name followed by nine 5-character rows in which # means a set pixel.
        for (String line : lines(file)) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].equals("accent")) {
                accents.put(parts[1], new String[] {parts[2], parts[3]});
            } else if (parts[0].equals("compose")) {
                composed.add(parts);
            } else {
                // Space and hash are written as names because a space can't be a field after
                // splitting, and lines drops a line that starts with #.
                int code = parts[0].equals("space") ? ' ' : parts[0].equals("hash") ? '#' : parts[0].codePointAt(0);
                boolean[][] cell = new boolean[CELL_ROWS][5];
                // The nine source rows go into rows 2-10, which leaves rows 0-1 free for capital
                // accents.
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 5; col++) {
                        cell[row + 2][col] = parts[row + 1].charAt(col) == '#';
                    }
                }
                glyphs.put(code, cell);
            }
        }
        // Composing runs after every glyph has been read, so a base may appear later in the file.
        // A base that is itself composed must come earlier among the compose lines. A missing base
        // or accent throws NullPointerException.
        for (String[] parts : composed) {
            // compose <char> <base> <accent>: capital accents go above the letter, small ones
            // replace the top two body rows (the dot of i and j).
            boolean[][] base = glyphs.get(parts[2].codePointAt(0));
            // Rows are cloned so that marking the accent leaves the base glyph unchanged.
            boolean[][] cell = new boolean[CELL_ROWS][];
            for (int row = 0; row < CELL_ROWS; row++) {
                cell[row] = base[row].clone();
            }
            String[] mark = accents.get(parts[3]);
            boolean capital = Character.isUpperCase(parts[2].charAt(0));
            // A cedilla goes into descender rows 9-10, a capital's accent into rows 0-1, and a
            // small letter's accent into rows 2-3 over the top of its body.
            int top = parts[3].equals("cedilla") ? 9 : capital ? 0 : 2;
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 5; col++) {
                    cell[top + row][col] = mark[row].charAt(col) == '#';
                }
            }
            glyphs.put(parts[1].codePointAt(0), cell);
        }
        // All three fonts share one glyph order and sheet layout; only the scale and the bold
        // spill column differ.
        writeFont(glyphs, out, "font_small", 1, false);
        writeFont(glyphs, out, "font_small_bold", 1, true);
        writeFont(glyphs, out, "font_large", 2, false);
        return glyphs;
    }

    static void writeFont(Map<Integer, boolean[][]> glyphs, File out, String name, int scale, boolean bold)
            throws IOException {
        // Bold adds one column so that each glyph can be smeared one pixel to the right; e.g. a
        // large cell is 10 x 22 and a small bold one 6 x 11.
        int cellWidth = (5 + (bold ? 1 : 0)) * scale;
        int cellHeight = CELL_ROWS * scale;
        int columns = 16;
        // Rounds up so a partly filled last row still gets space; 100 glyphs need 7 rows.
        int rows = (glyphs.size() + columns - 1) / columns;
        int[][] pixels = new int[rows * cellHeight][columns * cellWidth];
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        // Glyphs follow the TreeMap's ascending code order, and index i decides the sheet cell.
        List<Integer> codes = new ArrayList<>(glyphs.keySet());
        int[] offsets = new int[codes.size()];
        for (int i = 0; i < codes.size(); i++) {
            boolean[][] cell = glyphs.get(codes.get(i));
            int x0 = (i % columns) * cellWidth;
            int y0 = (i / columns) * cellHeight;
            int left = 5;
            int right = -1;
            for (int row = 0; row < CELL_ROWS; row++) {
                for (int col = 0; col < 5; col++) {
                    // Bold also sets a pixel wherever its left neighbour is set, and a set pixel
                    // in column 4 also spills into the extra column 5.
                    boolean on = cell[row][col] || (bold && col > 0 && cell[row][col - 1]);
                    if (bold && col == 4 && cell[row][4]) {
                        fill(pixels, x0 + 5 * scale, y0 + row * scale, scale, 0xff000000);
                    }
                    if (on) {
                        fill(pixels, x0 + col * scale, y0 + row * scale, scale, 0xff000000);
                        left = Math.min(left, col);
                        right = Math.max(right, col);
                    }
                }
            }
            // Counts the spill column in the glyph's width.
            if (bold && right == 4) {
                right = 5;
            }
            offsets[i] = records.size();
            // right stays -1 only when no pixel of the glyph is set.
            if (right < 0) {
                // a blank glyph such as the space: an advance and no region
                records.write(3 * scale);
                records.write(0);
                continue;
            }
            // Only the used columns become the region, and the advance adds one column of spacing.
            // Example: columns 1-3 at scale 2 give width 6 and advance 8.
            int width = (right - left + 1) * scale;
            records.write(width + scale);
            records.write(1);
            // Region x and y on the sheet come first, then 0 and -DESCENT*scale, then width and
            // full cell height. Each value is written as one byte, so -2 becomes 0xFE.
            records.write(x0 + left * scale);
            records.write(y0);
            records.write(0);
            records.write(-DESCENT * scale);
            records.write(width);
            records.write(cellHeight);
        }
        // Each record is an advance, a region count and 6 bytes a region.
        int regionCount = (records.size() - 2 * codes.size()) / 6;
        // regionCount example: 100 glyphs with one blank make 99*8+2 = 794 record bytes, and
        // (794-200)/6 gives 99 regions.
        ByteArrayOutputStream rff = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(rff);
        stream.writeByte(1);
        stream.writeByte(1);                           // glyphs advance to the right
        stream.writeByte(2);                           // lines advance downwards
        stream.writeByte(scale);                       // leading
        stream.writeByte(ASCENT * scale);
        stream.writeByte(DESCENT * scale);
        stream.writeByte(5 * scale);                   // width of a missing glyph
        stream.writeByte(0);                           // tracking
        // Codes and record offsets are parallel tables, both in the glyph order used for the
        // sheet.
        stream.writeShort(codes.size());
        stream.writeShort(regionCount);
        for (int code : codes) {
            stream.writeShort(code);
        }
        for (int offset : offsets) {
            stream.writeShort(offset);
        }
        stream.write(records.toByteArray());
        write(out, name + ".rff", rff.toByteArray());
        write(out, name + ".png", png(pixels, null));
    }

    /**
     * Paints a size x size square, which is how one glyph pixel is scaled up.
     */
    static void fill(int[][] pixels, int x, int y, int size, int argb) {
        for (int dy = 0; dy < size; dy++) {
            for (int dx = 0; dx < size; dx++) {
                pixels[y + dy][x + dx] = argb;
            }
        }
    }

    /**
     * images.txt: name width height colour [indexed]. Each image is a plain rectangle of the
     * colour with a darker one-pixel edge; indexed ones carry a PLTE chunk so that they can be
     * re-coloured. A name with * stands for the numbers first..last: name*first-last. An image
     * marked digits is a strip of the digits 0-9 drawn with the font, at the positions listed.
     */
    static void writeImages(File file, File out, Map<Integer, boolean[][]> glyphs) throws IOException {
        for (String line : lines(file)) {
            String[] parts = line.trim().split("\\s+");
            // Each line is a name, a width, a height, then either a hex colour with optional
            // "indexed" or the word digits followed by ten x,width slots.
            int width = Integer.parseInt(parts[1]);
            int height = Integer.parseInt(parts[2]);
            if (parts[3].equals("digits")) {
                // Digit strips are written under the name as given; a * pattern is not expanded
                // for them.
                write(out, parts[0], png(digitStrip(glyphs, width, height, parts), null));
                continue;
            }
            int colour = Integer.parseInt(parts[3], 16);
            boolean indexed = parts.length > 4 && parts[4].equals("indexed");
            for (String name : expand(parts[0])) {
                // The palette has exactly two entries, the fill and edge colours, so every pixel
                // maps to an index.
                write(out, name, png(placeholder(width, height, colour), indexed ? new int[] {colour, darker(colour)} : null));
            }
        }
    }

    /** Each digit's glyph stretched over its slot (x,width pairs from the 5th field on). */
    static int[][] digitStrip(Map<Integer, boolean[][]> glyphs, int width, int height, String[] parts) {
        int[][] pixels = new int[height][width];
        for (int digit = 0; digit < 10; digit++) {
            // The slot for digit d is field 4+d, written "x,width"; fewer than ten slots throws.
            String[] slot = parts[4 + digit].split(",");
            int x0 = Integer.parseInt(slot[0]);
            int slotWidth = Integer.parseInt(slot[1]);
            boolean[][] cell = glyphs.get('0' + digit);
            int left = 5;
            // Horizontal bounds come from the seven body rows only, so the stretched digit fills
            // its slot without side margins.
            int right = 0;
            for (int row = 2; row < 9; row++) {
                for (int col = 0; col < 5; col++) {
                    if (cell[row][col]) {
                        left = Math.min(left, col);
                        right = Math.max(right, col);
                    }
                }
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < slotWidth; x++) {
                    // Rows 2-8 are sampled by nearest neighbour; e.g. height 14 maps y 0 and 1 to
                    // row 2, and y 13 to row 8.
                    int row = 2 + y * 7 / height;
                    // Columns are sampled the same way across the digit's used width. With 5 used
                    // columns and a slot 10 wide, x 0 and 1 take the left column and x 9 the right
                    // one.
                    int col = left + x * (right - left + 1) / slotWidth;
                    if (cell[row][col]) {
                        pixels[y][x0 + x] = 0xff000000;
                    }
                }
            }
        }
        return pixels;
    }

    static List<String> expand(String pattern) {
        List<String> names = new ArrayList<>();
        // A name without * is returned alone.
        int star = pattern.indexOf('*');
        if (star < 0) {
            names.add(pattern);
            return names;
        }
        int dot = pattern.lastIndexOf('.');
        // The range sits between * and the last dot, so the name must have an extension after it.
        String[] range = pattern.substring(star + 1, dot).split("-");
        int first = Integer.parseInt(range[0]);
        int last = Integer.parseInt(range[1]);
        for (int i = first; i <= last; i++) {
            // Zero padding follows the first bound: tile*01-12.png gives tile01.png..tile12.png,
            // and tile*1-12.png gives tile1.png..tile12.png.
            String number = range[0].length() == 2 && i < 10 ? "0" + i : String.valueOf(i);
            names.add(pattern.substring(0, star) + number + pattern.substring(dot));
        }
        return names;
    }

    static int darker(int rgb) {
        // Each channel is scaled to three quarters and no alpha is kept; e.g. 0x8040ff becomes
        // 0x6030bf.
        return ((rgb >> 16 & 255) * 3 / 4) << 16 | ((rgb >> 8 & 255) * 3 / 4) << 8 | (rgb & 255) * 3 / 4;
    }

    /** A PNG of ARGB pixels: true colour with alpha, or indexed over the given palette. */
    static byte[] png(int[][] pixels, int[] palette) throws IOException {
        int height = pixels.length;
        int width = pixels[0].length;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int[] row : pixels) {
            // Every PNG scanline starts with filter type 0 (None), so the rows are stored as they
            // are.
            raw.write(0);
            for (int argb : row) {
                if (palette != null) {
                    int index = 0;
                    // The last palette entry equal to the pixel's RGB wins, and a colour not in
                    // the palette falls back to index 0.
                    for (int i = 0; i < palette.length; i++) {
                        if (palette[i] == (argb & 0xffffff)) {
                            index = i;
                        }
                    }
                    raw.write(index);
                } else {
                    // Bytes go out in RGBA order; write keeps only the low byte of each shifted
                    // value.
                    raw.write(argb >> 16);
                    raw.write(argb >> 8);
                    raw.write(argb);
                    raw.write(argb >>> 24);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(ihdr);
        header.writeInt(width);
        header.writeInt(height);
        // Bit depth 8, colour type 3 (indexed) or 6 (RGBA), then compression, filter and interlace
        // methods all 0.
        header.writeByte(8);
        header.writeByte(palette != null ? 3 : 6);
        header.writeByte(0);
        header.writeByte(0);
        header.writeByte(0);
        chunk(png, "IHDR", ihdr.toByteArray());
        if (palette != null) {
            ByteArrayOutputStream plte = new ByteArrayOutputStream();
            for (int rgb : palette) {
                plte.write(rgb >> 16);
                plte.write(rgb >> 8);
                plte.write(rgb);
            }
            chunk(png, "PLTE", plte.toByteArray());
        }
        // Deflater's default zlib wrapper is the form IDAT needs. The loop drains output 4096
        // bytes at a time until all input is compressed.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(png);
        stream.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        stream.write(typeBytes);
        stream.write(data);
        // The CRC covers the type and data but not the length, as PNG requires; the cast keeps its
        // low 32 bits.
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        stream.writeInt((int) crc.getValue());
    }

    /** palettes.txt: name then pairs old>new of RRGGBB colours. */
    static void writePalettes(File file, File out) throws IOException {
        for (String line : lines(file)) {
            // A line is a file name, then old>new pairs. E.g. "pal ff0000>00ff00" writes the 6 tag
            // bytes, version 1 and count 1, then ff0000 and 00ff00 as 3 bytes each, 20 bytes in
            // all.
            String[] parts = line.trim().split("\\s+");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.write("FGPLDF".getBytes(StandardCharsets.US_ASCII));
            stream.writeInt(1);
            // Number of pairs after the name.
            stream.writeInt(parts.length - 1);
            for (int i = 1; i < parts.length; i++) {
                String[] pair = parts[i].split(">");
                for (String colour : pair) {
                    int rgb = Integer.parseInt(colour, 16);
                    stream.writeByte(rgb >> 16);
                    stream.writeByte(rgb >> 8);
                    stream.writeByte(rgb);
                }
            }
            write(out, parts[0], bytes.toByteArray());
        }
    }

    /**
     * sounds.txt: clip index, instrument, then notes as key:sixteenths. Each clip is a short
     * type-0 MIDI file; clips not listed stay empty.
     */
    static void writeSounds(File file, File out, String name) throws IOException {
        Map<Integer, byte[]> clips = new TreeMap<>();
        int count = 0;
        for (String line : lines(file)) {
            String[] parts = line.trim().split("\\s+");
            // A "count N" line sets how many slots the pack has; clips with an index at or above
            // it are left out.
            if (parts[0].equals("count")) {
                count = Integer.parseInt(parts[1]);
                continue;
            }
            clips.put(Integer.parseInt(parts[0]), midi(Integer.parseInt(parts[1]), parts));
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        // The pack is a count byte, a zero byte, a little-endian 16-bit size per slot, then the
        // clips in slot order. Example: count 3 with only clip 1 of 30 bytes gives 03 00, then 00
        // 00 1e 00 00 00, then the 30 bytes.
        pack.write(count);
        pack.write(0);
        for (int i = 0; i < count; i++) {
            int size = clips.containsKey(i) ? clips.get(i).length : 0;
            pack.write(size);
            pack.write(size >> 8);
        }
        for (int i = 0; i < count; i++) {
            if (clips.containsKey(i)) {
                pack.write(clips.get(i));
            }
        }
        write(out, name, pack.toByteArray());
    }

    /**
     * program is written as the instrument of a program change, and parts[2] onward are notes.
     */
    static byte[] midi(int program, String[] parts) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta time 0, then a program change on channel 0.
        track.write(new byte[] {0, (byte) 0xc0, (byte) program});
        for (int i = 2; i < parts.length; i++) {
            String[] note = parts[i].split(":");
            int key = Integer.parseInt(note[0]);
            // At 96 ticks a quarter note, a sixteenth is 24 ticks.
            int length = Integer.parseInt(note[1]) * 24;
            // Notes play one after another: each note-on comes straight after the previous
            // note-off, and its own note-off is delayed by the note's length.
            track.write(new byte[] {0, (byte) 0x90, (byte) key, 100});
            // Delta times are variable-length, so lengths over 127 take two bytes. E.g. 8
            // sixteenths are 192 ticks, written 0x81 0x40, while 2 sixteenths are 48 ticks, one
            // byte 0x30.
            if (length > 127) {
                track.write(0x80 | (length >> 7));
            }
            track.write(length & 127);
            track.write(new byte[] {(byte) 0x80, (byte) key, 0});
        }
        // End-of-track meta event.
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(file);
        stream.write("MThd".getBytes(StandardCharsets.US_ASCII));
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        stream.writeInt(6);
        stream.writeShort(0);
        stream.writeShort(1);
        stream.writeShort(96);
        stream.write("MTrk".getBytes(StandardCharsets.US_ASCII));
        stream.writeInt(track.size());
        stream.write(track.toByteArray());
        return file.toByteArray();
    }
}
