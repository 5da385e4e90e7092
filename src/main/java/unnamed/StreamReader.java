/*
 * Reads big-endian ints, single bytes and length-prefixed blocks from a ByteBlock while tracking a
 * read position. When a read would go past the end, nothing is copied and endReached latches,
 * after which every read returns 0.
 */
package unnamed;

final class StreamReader
{
    private ByteBlock source;
    
    private byte scratch[] = new byte[8];
    
    int position;

    boolean endReached;

    public StreamReader()
    {
        this.reset();
    }

    public final void setSource(ByteBlock source)
    {
        // Setting a source always resets the position and the end flag, even when the new source
        // is null.
        this.reset();

        if (source == null)
        {
            return;
        }

        this.source = source;
    }

    private void reset()
    {
        this.source = null;
        this.endReached = false;
        this.position = 0;
    }

    public final byte readByte()
    {
        if (endReached)
        {
            return 0;
        }

        this.fill(this.scratch, 1);

        return this.endReached ? 0 : this.scratch[0];
    }

    public final int readInt()
    {
        if (this.endReached)
        {
            return 0;
        }

        this.fill(this.scratch, 4);

        // The bytes are treated as unsigned, most significant first; for example 00 01 FF 80 gives
        // 65536 + 65280 + 128 = 130944.
        return this.endReached ? 0 : (unsigned(this.scratch[0])<<24) + (unsigned(this.scratch[1])<<16) + (unsigned(this.scratch[2])<<8) + unsigned(this.scratch[3]);
    }

    public final LazyString readBlock()
    {
        // The four-byte length prefix comes first; at the end of the data it reads as 0.
        final int length = readInt();

        ByteBlock block = new ByteBlock();
        block.allocate(length + 1);

        fill(block.data, length);
        // The length is taken from the prefix even when fill stopped early because the data ran
        // out.
        block.length = length;

        LazyString s = new LazyString();
        s.setFromRaw(block);

        return s;
    }

    private void fill(byte[] dest, int count)
    {
        // Reads are all or nothing: if fewer than count bytes remain, the destination is left
        // untouched and only the flag changes.
        if (this.position + count > this.source.length)
        {
            this.endReached = true;
            return;
        }
        
        System.arraycopy(this.source.data, this.position, dest, 0, count);

        this.position += count;
    }

	/**
	 * Converts a byte to its unsigned value
	 * @param value - byte value to convert to unsigned
	 * @return - converted to unsigned value as an integer
	 */
	private static int unsigned(byte value)
	{
		// Maps negative bytes to 128..255; for example -1 becomes 255.
		if(value<0)
			return value+256;
		else
			return value;
	}
}
