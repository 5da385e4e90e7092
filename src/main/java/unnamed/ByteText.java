/*
 * Holds text as a slice of a byte array whose low seven flag bits pick the layout: 0 stores each
 * character as two big-endian bytes, and any other value stores one byte. Bit 0x80 marks a
 * growable buffer that append writes into in place; other texts are first copied into a fresh
 * 4096-byte buffer. copyChars moves runs of characters between layouts and is shared by append and
 * substitute. substitute expands backslash placeholders from an array of parts. slice shares the
 * underlying array, and seal gives a text its own copy.
 */
package unnamed;

public final class ByteText {
    /**
     * Backing bytes; a slice and its source may point to the same array.
     */
    byte[] data;
    /**
     * Byte index in data where this text starts, not a character index.
     */
    int offset;
    /**
     * Number of characters, so a two-byte text spans length*2 bytes from offset.
     */
    short length;
    /**
     * The low seven bits give the layout mode, and bit 0x80 is the growable-buffer mark.
     */
    byte flags;
    
    // Copies count characters into dst, widening single-byte text to two bytes per character when the modes differ
    static int copyChars(byte[] src, int srcOffset, byte[] dst, int dstOffset, short count, int fromMode, int toMode) {
        // The returned byte count follows the target layout, e.g. count 5 gives 10 for mode 0 and
        // 5 otherwise.
        int size = toMode == 0 ? (count << 1) : count;
        // Widening happens when the layouts differ and either the source is not mode 1 or the
        // target is mode 0; otherwise the bytes are copied unchanged.
        if (fromMode != toMode && (fromMode != 1 || toMode == 0)) {
            for (int i = srcOffset; i < srcOffset + count; i++) {
                short c = (short)(src[i] & 0xff);
                // Bytes above 127 go through the TextRenderer mapping; values up to 127 widen as
                // they are.
                if (c > 127) {
                    c = TextRenderer.getCharMapping(c);
                }
                dst[dstOffset++] = (byte)(c >> 8);
                dst[dstOffset++] = (byte)c;
            }
        } else {
            System.arraycopy(src, srcOffset, dst, dstOffset, size);
        }
        return size;
    }
    
    public ByteText() {
    }
    
    public ByteText(String text) {
        // Mode 1 keeps only the low eight bits of each char, e.g. 'A' stays 65.
        flags = 1;
        offset = 0;
        length = (short)text.length();
        data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte)text.charAt(i);
        }
    }

    public ByteText(char[] chars, int start, int count) {
        flags = 0;
        offset = 0;
        length = 1;
        data = new byte[2];
        for (int i = 0; i < 1; i++) {
            short s = (short)(chars[0]);
            data[0] = (byte)(s >> 8);
            data[1] = (byte)s;
        }
    }
    
    public ByteText(int start, int end) {
        // Mode 0 with the growable mark: the 4096 bytes hold up to 2048 two-byte characters.
        flags = (byte)0x80;
        data = new byte[0x1000];
        offset = 0;
        length = 0;
    }
    
    boolean hasExtendedFlag() {
        // Because flags is a signed byte, masking with ~0x7f gives nonzero exactly when bit 0x80
        // is set.
        if ((flags & ~0x7f) != 0) {
            return true;
        }
        return false;
    }
    
    public final ByteText append(ByteText other) {
        // Text without bit 0x80 is copied into a new growable buffer first.
        if (!hasExtendedFlag()) {
            return new ByteText(0, 0).append(this).append(other);
        }
        byte ourMode = (byte)(flags & 0x7f);
        byte otherMode = (byte)(other.flags & 0x7f);
        // Characters are added only when other has the same mode, other is mode 1, or this text is
        // two-byte; in any other case this is returned unchanged.
        if (otherMode == ourMode || otherMode == 1 || ourMode == 0) {
            int srcSize;
            int start = offset;
            // New characters go right after the bytes in use, e.g. 3 two-byte characters at offset
            // 0 put other's first character at byte 6.
            if (ourMode == 0) {
                srcSize = length << 1;
            } else {
                srcSize = length;
            }
            copyChars(other.data, other.offset, data, start + srcSize, other.length, otherMode, ourMode);
            length = (short)(length + other.length);
        }
        return this;
    }
    
    final short charAt(int index) {
        short c;
        // Mode 0 joins two big-endian bytes; other modes return the unsigned byte without mapping.
        if ((flags & 0x7f) == 0) {
            int pos = offset + (index << 1);
            c = (short)(((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
        } else {
            c = (short)(data[offset + index] & 0xff);
        }
        return c;
    }
    
    // Expands backslash escapes: a backslash followed by a character from '0' to 'Z' inserts parts[character - '0']
    public final ByteText substitute(ByteText[] parts) {
        byte mode = (byte)(flags & 0x7f);
        ByteText result = new ByteText();
        result.flags = mode;
        result.offset = 0;
        int extra = 0;
        // Each non-null part adds its length minus two because it replaces a two-character
        // placeholder; the result falls back to two-byte mode when a part's mode differs from the
        // source and is not 1.
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                ByteText part = parts[i];
                extra += ((part.length - 2));
                byte partMode = (byte)(parts[i].flags & 0x7f);
                if (partMode != result.flags && partMode != 1) {
                    result.flags = 0;
                }
            }
        }
        int shift = result.flags == 0 ? 1 : 0;
        if (extra < 0) {
            extra = 0;
        }
        // Example: text "A\0B" (4 characters) with a 3-character parts[0] "xyz" gives extra 1, a
        // 5-character buffer and the result "AxyzB".
        result.data = new byte[(extra + length) << shift];
        int outPos = 0;
        int textStart = 0;
        int srcShift = mode == 0 ? 1 : 0;
        for (int pos = 0; pos < length; pos++) {
            short c;
            int bytePos = offset + (pos << srcShift);
            if (mode == 0) {
                c = (short)(((data[bytePos] & 0xff) << 8) | (data[bytePos + 1] & 0xff));
            } else {
                c = (short)(data[bytePos] & 0xff);
            }
            // On a backslash, the plain run since textStart is flushed first, then the following
            // character decides what is emitted.
            if (c == '\\') {
                short n = (short)(pos - textStart);
                if ((outPos + (n << shift)) > result.data.length) {
                    byte[] bigger = new byte[outPos + (n << shift)];
                    System.arraycopy(result.data, 0, bigger, 0, outPos);
                    result.data = bigger;
                }
                outPos += copyChars(data, offset + (textStart << srcShift), result.data, outPos, n, mode, result.flags);
                // textStart stays on the backslash, so an escape outside '0' to 'Z' that is not a
                // backslash, or a backslash at the end, is copied through as written.
                textStart = pos;
                pos++;
                short next;
                if (pos < length) {
                    int nextPos = bytePos + (1 << srcShift);
                    if (mode == 0) {
                        next = (short)(((data[nextPos] & 0xff) << 8) | (data[nextPos + 1] & 0xff));
                    } else {
                        next = (short)(data[nextPos] & 0xff);
                    }
                    if (next == '\\') {
                        // A doubled backslash restarts the run at the second one, so one backslash
                        // survives in the output.
                        textStart = pos;
                    } else {
                        if (next >= '0' && next <= 'Z') {
                            // idx runs from 0 for '0' to 42 for 'Z', so parts needs an entry at
                            // every index the text uses.
                            int idx = next - '0';
                            if ((outPos + (parts[idx].length << shift)) > result.data.length) {
                                byte[] bigger = new byte[outPos + (parts[idx].length << shift)];
                                System.arraycopy(result.data, 0, bigger, 0, outPos);
                                result.data = bigger;
                            }
                            outPos += copyChars(parts[idx].data, parts[idx].offset, result.data, outPos, parts[idx].length, (byte)(parts[idx].flags & 0x7f), result.flags);
                            textStart = pos + 1;
                        }
                    }
                }
            }
        }
        short remaining = (short)(length - textStart);
        if ((outPos + (remaining << shift)) > result.data.length) {
            byte[] bigger = new byte[outPos + (remaining << shift)];
            System.arraycopy(result.data, 0, bigger, 0, outPos);
            result.data = bigger;
        }
        outPos += copyChars(data, offset + (textStart << srcShift), result.data, outPos, remaining, mode, result.flags);
        // Trims the buffer so data.length matches the bytes written.
        if (outPos < result.data.length) {
            byte[] trimmed = new byte[outPos];
            System.arraycopy(result.data, 0, trimmed, 0, outPos);
            result.data = trimmed;
        }
        // length counts characters, so two-byte output halves the byte count.
        result.length = (short)(outPos >> shift);
        return result;
    }
    
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            short c = charAt(i);
            sb.append((char)c);
        }
        return sb.toString();
    }
    
    /** Gives this text its own copy of its characters, so later changes to the shared array leave it alone. */
    final void seal() {
        int size = (flags & 0x7f) == 0 ? length << 1 : length;
        byte[] own = new byte[size];
        System.arraycopy(data, offset, own, 0, size);
        data = own;
        offset = 0;
        // Clearing 0x80 makes a later append copy into a new buffer instead of writing into this
        // one.
        flags &= 0x7f;
    }

    public final ByteText slice(int start, int end) {
        // No bytes are copied: the slice reads this text's array, and its flags lose 0x80, so
        // appending to it never writes into the shared bytes.
        ByteText result = new ByteText();
        result.flags = (byte)(flags & 0x7f);
        int stride;
        if (result.flags == 0) {
            stride = 2;
        } else {
            stride = 1;
        }
        result.length = (short)(end - start);
        // Converts the start character to bytes, e.g. start 3 in a two-byte text adds 6.
        result.offset = offset + (start * stride);
        result.data = data;
        return result;
    }
    
    /**
     * Naive search from the given character position, comparing charAt values so each text is read
     * in its own layout; returns -1 when no match is found.
     */
    public final int indexOf(ByteText needle, int offset) {
        while (offset + needle.length <= length) {
            // Only offsets where the whole needle fits are tried; a needle of length 0 is never
            // found.
            for (int j = 0; j < needle.length && charAt(offset + j) == needle.charAt(j); j++) {
                if (j == needle.length - 1) {
                    return offset;
                }
            }
            offset++;
        }
        return -1;
    }
}
