/*
 * Loads a whole classpath resource into a ByteBlock, and reads and writes big-endian 4-byte ints
 * and 1-byte booleans on byte-array streams. writeInt and readInt use the same byte order, so
 * values round-trip. A missing or empty resource gives null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Serialization
{
    public static ByteBlock loadResource(String resName)
    {
	// The leading slash makes the name resolve from the classpath root.
	InputStream stream = "".getClass().getResourceAsStream("/" + resName);
	DataInputStream dataStream = new DataInputStream(stream);
	if (stream != null) {
	    int byteCount;
	    try {
		// available() sizes the first read only; an empty resource gives null.
		byteCount = dataStream.available();
	    }
	    catch (Exception ex) {
		byteCount = 0;
	    }
	    ByteBlock block = null;
	    if (byteCount != 0) {
		byte[] buffer = new byte[byteCount];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(byteCount);
		try {
		    // Reads up to the end of the resource, whatever available() and each read report.
		    for (int count; (count = dataStream.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, count);
		    }
		}
		catch (IOException ex) {
		    // A read error keeps whatever bytes were copied before it.
		    ex.printStackTrace();
		}
		block = new ByteBlock();
		block.data = bytes.toByteArray();
		block.length = block.data.length;
	    }
	    try {
		dataStream.close();
	    }
	    catch (IOException ex) {
	    }
	    return block;
	}
	return null;
    }

    public static int readInt(ByteArrayInputStream stream)
    {
	// The buffer starts zeroed, so a short read leaves the missing low bytes as 0. For example,
	// the bytes 00 00 01 2C give 300.
	byte[] buffer = new byte[4];
	try {
	    stream.read(buffer);
	}
	catch (Exception ex) {}
	return (buffer[0] & 255) << 24 | (buffer[1] & 255) << 16 | (buffer[2] & 255) << 8 | buffer[3] & 255;
    }

    public static boolean readBoolean(ByteArrayInputStream stream) {
	// read() returns -1 at the end of the stream, and that counts as true.
	return stream.read() != 0;
    }

    public static void writeInt(ByteArrayOutputStream stream, int value) {
	// Writes the most significant byte first. For example, 300 becomes 00 00 01 2C.
	stream.write((byte)(value >>> 24));
	stream.write((byte)(value >> 16 & 255));
	stream.write((byte)(value >> 8 & 255));
	stream.write((byte)(value & 255));
    }

    public static void writeBoolean(ByteArrayOutputStream stream, boolean value) {
	stream.write(value ? 1 : 0);
    }
}
