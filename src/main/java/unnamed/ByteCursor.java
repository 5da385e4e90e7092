/*
 * Plain holder of byte-buffer fields: data, position, count, source block and closed flag.
 */
package unnamed;

final class ByteCursor {
	public ByteCursor() {
	}

	byte[] data;
	int pos;
	int count;
	ByteBlock source;
	boolean closed;
	byte[] scratch = new byte[8];
}
