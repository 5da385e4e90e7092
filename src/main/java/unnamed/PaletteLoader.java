/*
 * Loads a table of RGB colour replacements and applies it to the palette of PNG images.
 * loadPalette reads a file made of a six-character tag, a version int that must be 1, a count, and
 * that many six-byte records. repaletteImage finds the image's PLTE chunk and rewrites matching
 * entries in place. It then recomputes that chunk's CRC-32, writes it over the old one and wraps
 * the edited bytes in a SpriteImage. With no palette loaded, paletteSize is 0 and no entries
 * change.
 */
package unnamed;

final class PaletteLoader {
    /**
     * Holds the last CRC computed, and is reset to 0 before each recomputation.
     */
    private int crc;
    private static int[] crcTable;
    /**
     * Parallel arrays indexed by record: the colour to find (palette*) and the colour to write
     * instead (replace*).
     */
    private byte[] paletteRed;
    private byte[] paletteGreen;
    private byte[] paletteBlue;
    private byte[] replaceRed;
    private byte[] replaceGreen;
    private byte[] replaceBlue;
    private int paletteSize;
    
    public PaletteLoader() {
        this.crc = 0;
    }
    
    public final void loadPalette(final String name) {
        final ByteBlock loadResource;
        // A missing resource reports fatal and leaves any earlier table in place.
        if ((loadResource = Serialization.loadResource(name)) == null) {
            GameCore.fatal(new StringBuffer().append("Could not load palette difference file: ").append(name).toString());
            return;
        }
        this.parsePalette(loadResource);
    }
    
    private void parsePalette(final ByteBlock byteBlock) {
        final StreamReader source = new StreamReader();
        source.setSource(byteBlock);
        // fatal returns instead of throwing, so each check must return itself to stop parsing.
        if ((char)source.readByte() != 'F') {
            GameCore.fatal("invalid plf data");
            return;
        }
        if ((char)source.readByte() != 'G') {
            GameCore.fatal("invalid plf data");
            return;
        }
        if ((char)source.readByte() != 'P') {
            GameCore.fatal("invalid plf data");
            return;
        }
        if ((char)source.readByte() != 'L') {
            GameCore.fatal("invalid plf data");
            return;
        }
        if ((char)source.readByte() != 'D') {
            GameCore.fatal("invalid plf data");
            return;
        }
        if ((char)source.readByte() != 'F') {
            GameCore.fatal("invalid plf data");
            return;
        }
        if (source.readInt() != 1) {
            GameCore.fatal("invalid palette file version");
            return;
        }
        this.paletteSize = source.readInt();
        this.paletteRed = new byte[this.paletteSize];
        this.paletteGreen = new byte[this.paletteSize];
        this.paletteBlue = new byte[this.paletteSize];
        this.replaceRed = new byte[this.paletteSize];
        this.replaceGreen = new byte[this.paletteSize];
        this.replaceBlue = new byte[this.paletteSize];
        // Each record is the original red, green and blue bytes followed by the replacement red,
        // green and blue.
        for (int i = 0; i < this.paletteSize; ++i) {
            this.paletteRed[i] = source.readByte();
            this.paletteGreen[i] = source.readByte();
            this.paletteBlue[i] = source.readByte();
            this.replaceRed[i] = source.readByte();
            this.replaceGreen[i] = source.readByte();
            this.replaceBlue[i] = source.readByte();
        }
    }
    
    final SpriteImage repaletteImage(final String name) {
        final ByteBlock byteBlock;
        if ((byteBlock = Serialization.loadResource(SpriteImage.resolvePath(name).toNativeString())) == null) {
            GameCore.fatal("Could not load repaletting image data");
            return null;
        }
        final StreamReader source = new StreamReader();
        source.setSource(byteBlock);
        // PNG signature
        if (source.readByte() != -119) {
            return null;
        }
        if (source.readByte() != 80) {
            return null;
        }
        if (source.readByte() != 78) {
            return null;
        }
        if (source.readByte() != 71) {
            return null;
        }
        if (source.readByte() != 13) {
            return null;
        }
        if (source.readByte() != 10) {
            return null;
        }
        if (source.readByte() != 26) {
            return null;
        }
        if (source.readByte() != 10) {
            return null;
        }
        // Each PNG chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC. The
        // position is taken before the length, so paletteStart points at the length field.
        int paletteStart = -1;
        int paletteLength = 0;
        while (!source.endReached) {
            final int position = source.position;
            final int chunkLength = source.readInt();
            // 0x504C5445 is the PLTE chunk type
            if (source.readInt() == 1347179589) {
                paletteStart = position;
                paletteLength = chunkLength;
                break;
            }
            // Skips the chunk data, then reads past its CRC to reach the next chunk.
            source.position = source.position + chunkLength;
            source.readInt();
        }
        if (paletteStart == -1) {
            return null;
        }
        // Rewinds to the PLTE chunk and skips its length and type, leaving the position on the
        // first palette byte.
        source.position = paletteStart;
        source.readInt();
        source.readInt();
        if (paletteLength % 3 != 0) {
            return null;
        }
        final int entries = paletteLength / 3;
        // Each entry is compared against the records in order, and the first match wins while
        // unmatched entries stay unchanged. For example, entry (10,20,30) that equals record 2's
        // original colour takes record 2's replacement bytes.
        for (int i = 0; i < entries; ++i) {
            final int entry = source.position;
            final byte red = byteBlock.data[entry];
            final byte green = byteBlock.data[entry + 1];
            final byte blue = byteBlock.data[entry + 2];
            for (int j = 0; j < this.paletteSize; ++j) {
                if (red == this.paletteRed[j] && green == this.paletteGreen[j] && blue == this.paletteBlue[j]) {
                    byteBlock.data[entry] = this.replaceRed[j];
                    byteBlock.data[entry + 1] = this.replaceGreen[j];
                    byteBlock.data[entry + 2] = this.replaceBlue[j];
                    break;
                }
            }
            source.position = source.position + 3;
        }
        // After the loop the position sits on the PLTE chunk's CRC field.
        final int crcPosition = source.position;
        source.readInt();
        // Recompute the CRC over the chunk type and the changed palette data
        this.crc = 0;
        final byte[] data = byteBlock.data;
        // The CRC covers the type and data, so it runs over paletteLength + 4 bytes starting after
        // the length field. For example, a 16-colour palette of 48 bytes gives 52 bytes.
        int remaining = paletteLength + 4;
        int offset = paletteStart + 4;
        // Standard CRC-32 starts from all ones and complements the result.
        int running = ~this.crc;
        while (--remaining >= 0) {
            running = PaletteLoader.crcTable[(running ^ data[offset++]) & 0xFF] ^ running >>> 8;
        }
        this.crc = ~running;
        final int newCrc = this.crc;
        // Set up to write straight into byteBlock at crcPosition, since closed is true.
        final ByteCursor byteCursor = new ByteCursor();
        byteCursor.data = null;
        byteCursor.pos = 0;
        byteCursor.count = 0;
        byteCursor.source = null;
        byteCursor.closed = false;
        byteCursor.source = byteBlock;
        byteCursor.closed = true;
        // Writes the new CRC big-endian over the old one, which follows the palette data at
        // crcPosition.
        byteCursor.count = crcPosition;
        byteCursor.scratch[0] = (byte)(newCrc >> 24);
        byteCursor.scratch[1] = (byte)(newCrc >> 16);
        byteCursor.scratch[2] = (byte)(newCrc >> 8);
        byteCursor.scratch[3] = (byte)newCrc;
        final byte[] scratch = byteCursor.scratch;
        final int end = byteCursor.count + 4;
        if (byteCursor.closed) {
            // Bounds check: the four CRC bytes must fit inside the resource block.
            if (byteCursor.source.length < end) {
                GameCore.fatal("buffer overrun in FGDataWriter");
            }
            else {
                System.arraycopy(scratch, 0, byteCursor.source.data, byteCursor.count, 4);
                byteCursor.count += 4;
            }
        }
        else {
            if (end > byteCursor.pos) {
                final int size;
                final byte[] grown = new byte[size = (end + 1024) / 1024 << 10];
                if (byteCursor.data != null) {
                    System.arraycopy(byteCursor.data, 0, grown, 0, byteCursor.count);
                }
                byteCursor.data = grown;
                byteCursor.pos = size;
            }
            System.arraycopy(scratch, 0, byteCursor.data, byteCursor.count, 4);
            byteCursor.count += 4;
        }
        // The SpriteImage is built from the same block whose bytes were edited above.
        final SpriteImage spriteImage = new SpriteImage();
        spriteImage.setImage(byteBlock);
        return spriteImage;
    }
    
    static {
        // Builds the 256-entry CRC-32 lookup table for the reflected polynomial, with eight shift
        // steps per byte value.
        PaletteLoader.crcTable = new int[256];
        for (int i = 0; i < 256; ++i) {
            int n = i;
            for (int j = 8; --j >= 0; ) {
                if ((n & 0x1) != 0x0) {
                    n = (0xEDB88320 ^ n >>> 1);
                }
                else {
                    n >>>= 1;
                }
            }
            PaletteLoader.crcTable[i] = n;
        }
    }
}
