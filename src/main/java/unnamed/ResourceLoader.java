package unnamed;

import java.io.InputStream;

public final class ResourceLoader
{
    /**
     * Entry j spans offsets[j] to offsets[j+1]; an empty entry leaves chunks[j] null.
     */
    static byte[][] chunks;
    static int[] offsets;
    
    // Layout: entry count, one spare byte, a little-endian 16-bit size per entry, then the entry data.
    public static int loadResourceTable(final String s, final boolean b) {
        try {
            final InputStream in;
            final int read = (in = "".getClass().getResourceAsStream(s)).read();
            in.read();
            // offsets[0] is where entry data begins: two header bytes plus two size bytes per
            // entry.
            ResourceLoader.offsets = new int[read + 1];
            // With zero entries chunks is left as it was.
            if (read > 0) {
                ResourceLoader.chunks = new byte[read][];
            }
            int n;
            final int n2 = n = 2 + (read << 1);
            ResourceLoader.offsets[0] = n2;
            for (int i = 1; i <= read; ++i) {
                n += (in.read() & 0xFF) + (((in.read() & 0xFF) << 8) & 0xFFFF);
                ResourceLoader.offsets[i] = n;
            }
            for (int j = 0; j < read; ++j) {
                final int n3;
                if ((n3 = ResourceLoader.offsets[j + 1] - ResourceLoader.offsets[j]) > 0) {
                    final byte[] array = new byte[n3];
                    int filled = 0;
                    // read may return fewer bytes than asked, so it loops; a short stream leaves
                    // the rest zero.
                    while (filled < n3) {
                        final int count = in.read(array, filled, n3 - filled);
                        if (count < 0) {
                            break;
                        }
                        filled += count;
                    }
                    ResourceLoader.chunks[j] = array;
                }
            }
            in.close();
            return 0;
        }
        catch (Exception ex) {
            System.out.println("EXCEPTIE 1" + ex);
            // Any failure, including a missing resource, yields -1 with the tables possibly
            // half-filled.
            return -1;
        }
    }
}
