/*
 * Reads a packed resource into one byte array per entry, kept in the static chunks table together
 * with their offsets. Returns 0 on success and -1 if anything throws, such as when the resource is
 * missing.
 */
package unnamed;

import java.io.InputStream;

public final class ResourceLoader
{
    static byte[][] chunks;
    static int[] offsets;
    
    // Layout: entry count, one spare byte, a little-endian 16-bit size per entry, then the entry data.
    public static int loadResourceTable(final String name, final boolean unused) {
        try {
            final InputStream in;
            final int count = (in = "".getClass().getResourceAsStream(name)).read();
            in.read();
            ResourceLoader.offsets = new int[count + 1];
            if (count > 0) {
                ResourceLoader.chunks = new byte[count][];
            }
            // Offsets are positions in the file, counted from after the header: with 3 entries of
            // sizes 10, 0 and 5 they are 8, 18, 18 and 23.
            int offset = 2 + (count << 1);
            ResourceLoader.offsets[0] = offset;
            for (int i = 1; i <= count; ++i) {
                offset += (in.read() & 0xFF) + (((in.read() & 0xFF) << 8) & 0xFFFF);
                ResourceLoader.offsets[i] = offset;
            }
            for (int j = 0; j < count; ++j) {
                final int size;
                // A zero-size entry leaves its slot null.
                if ((size = ResourceLoader.offsets[j + 1] - ResourceLoader.offsets[j]) > 0) {
                    final byte[] chunk = new byte[size];
                    int filled = 0;
                    // read may return fewer bytes than asked, so the loop repeats until the chunk
                    // is full or the stream ends.
                    while (filled < size) {
                        final int got = in.read(chunk, filled, size - filled);
                        if (got < 0) {
                            break;
                        }
                        filled += got;
                    }
                    ResourceLoader.chunks[j] = chunk;
                }
            }
            in.close();
            return 0;
        }
        catch (Exception ex) {
            System.out.println("EXCEPTIE 1" + ex);
            return -1;
        }
    }
}
