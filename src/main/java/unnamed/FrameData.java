/*
 * Parses sprite frame tables from a stream into public arrays. The stream holds four header bytes,
 * a cell count and a sequence count. Then come ten per-cell short columns, each stored as a full
 * run (all X values, then all Y values, and so on). After those come per-sequence size and
 * position shorts, length and flag bytes, and finally each sequence's variable-length lists of
 * cell indices, flags and offsets. Read errors, including running off the end of the stream,
 * escape unchecked through sneakyThrow, so the constructor declares no exceptions.
 */
package unnamed;

import java.io.DataInputStream;

public final class FrameData
{
    public short[] frameX;
    public short[] frameY;
    public short[] frameW;
    public short[] frameH;
    public short[] frameU;
    public short[] frameV;
    public short[] boundsW;
    public short[] boundsH;
    public short[] boundsX;
    public short[] boundsY;
    public short[] sequenceW;
    public short[] sequenceH;
    public short[] sequenceX;
    public short[] sequenceY;
    public byte[] sequenceLengths;
    public byte[] sequenceFlags;
    public short[][] cells;
    public byte[][] cellFlags;
    public byte[][] cellOffsetX;
    public byte[][] cellOffsetY;
    /**
     * Kept as a short so counts from 128 to 255 survive the masking below.
     */
    private short cellCount;
    public byte sequenceCount;

    public FrameData(DataInputStream stream)
    {
        try
        {
            // The first three header bytes are read and discarded.
            stream.readByte();
            stream.readByte();
            stream.readByte();
            // A zero byte here means the shorts must be byte-swapped
            int needsSwap = stream.readByte() == 0 ? 1 : 0;
            this.cellCount = (short)stream.readByte();
            this.sequenceCount = stream.readByte();
            // readByte is signed, so a stored count of 200 comes back as -56; masking with 255
            // restores 200.
            if(this.cellCount < 0)
            {
                this.cellCount = (short)(this.cellCount & 255);
            }

            this.frameX = new short[this.cellCount];
            this.frameY = new short[this.cellCount];
            this.frameW = new short[this.cellCount];
            this.frameH = new short[this.cellCount];
            this.frameU = new short[this.cellCount];
            this.frameV = new short[this.cellCount];
            this.boundsW = new short[this.cellCount];
            this.boundsH = new short[this.cellCount];
            this.boundsX = new short[this.cellCount];
            this.boundsY = new short[this.cellCount];

            int i;
            // Each loop reads one whole column, so these loops must stay in the same order as the
            // data in the stream.
            for(i = 0; i < this.cellCount; ++i)
            {
                this.frameX[i] = stream.readShort();
            }

            for(i = 0; i < this.cellCount; ++i)
            {
                this.frameY[i] = stream.readShort();
            }

            for(i = 0; i < this.cellCount; ++i)
            {
                this.frameW[i] = stream.readShort();
            }

            for(i = 0; i < this.cellCount; ++i)
            {
                this.frameH[i] = stream.readShort();
            }

            for(i = 0; i < this.cellCount; ++i)
            {
                this.frameU[i] = stream.readShort();
            }

            for(i = 0; i < this.cellCount; ++i)
            {
                this.frameV[i] = stream.readShort();
            }

            for(i = 0; i < this.cellCount; ++i)
            {
                this.boundsW[i] = stream.readShort();
            }

            for(i = 0; i < this.cellCount; ++i)
            {
                this.boundsH[i] = stream.readShort();
            }

            for(i = 0; i < this.cellCount; ++i)
            {
                this.boundsX[i] = stream.readShort();
            }

            for(i = 0; i < this.cellCount; ++i)
            {
                this.boundsY[i] = stream.readShort();
            }

            // readShort reads big-endian; when the header flag was zero, every cell value read
            // above is passed through Rng.swapBytes afterwards.
            if(needsSwap != 0)
            {
                for(i = 0; i < this.cellCount; ++i)
                {
                    this.frameX[i] = Rng.swapBytes(this.frameX[i]);
                    this.frameY[i] = Rng.swapBytes(this.frameY[i]);
                    this.frameW[i] = Rng.swapBytes(this.frameW[i]);
                    this.frameH[i] = Rng.swapBytes(this.frameH[i]);
                    this.frameU[i] = Rng.swapBytes(this.frameU[i]);
                    this.frameV[i] = Rng.swapBytes(this.frameV[i]);
                    this.boundsW[i] = Rng.swapBytes(this.boundsW[i]);
                    this.boundsH[i] = Rng.swapBytes(this.boundsH[i]);
                    this.boundsX[i] = Rng.swapBytes(this.boundsX[i]);
                    this.boundsY[i] = Rng.swapBytes(this.boundsY[i]);
                }
            }

            // sequenceCount is a signed byte and is not masked, so only values 1 to 127 get here;
            // zero or a negative value leaves every sequence array null.
            if(this.sequenceCount > 0)
            {
                this.sequenceW = new short[this.sequenceCount];
                this.sequenceH = new short[this.sequenceCount];
                this.sequenceX = new short[this.sequenceCount];
                this.sequenceY = new short[this.sequenceCount];
                this.sequenceLengths = new byte[this.sequenceCount];
                this.sequenceFlags = new byte[this.sequenceCount];

                for(i = 0; i < this.sequenceCount; ++i)
                {
                    this.sequenceW[i] = stream.readShort();
                }

                for(i = 0; i < this.sequenceCount; ++i)
                {
                    this.sequenceH[i] = stream.readShort();
                }

                for(i = 0; i < this.sequenceCount; ++i)
                {
                    this.sequenceX[i] = stream.readShort();
                }

                for(i = 0; i < this.sequenceCount; ++i)
                {
                    this.sequenceY[i] = stream.readShort();
                }

                for(i = 0; i < this.sequenceCount; ++i)
                {
                    this.sequenceLengths[i] = stream.readByte();
                }

                for(i = 0; i < this.sequenceCount; ++i)
                {
                    this.sequenceFlags[i] = stream.readByte();
                }

                // Only the four short columns go through the swap; lengths and flags are single
                // bytes.
                if(needsSwap != 0)
                {
                    for(i = 0; i < this.sequenceCount; ++i)
                    {
                        this.sequenceW[i] = Rng.swapBytes(this.sequenceW[i]);
                        this.sequenceH[i] = Rng.swapBytes(this.sequenceH[i]);
                        this.sequenceX[i] = Rng.swapBytes(this.sequenceX[i]);
                        this.sequenceY[i] = Rng.swapBytes(this.sequenceY[i]);
                    }
                }

                this.cells = new short[this.sequenceCount][];
                this.cellFlags = new byte[this.sequenceCount][];
                this.cellOffsetX = new byte[this.sequenceCount][];
                this.cellOffsetY = new byte[this.sequenceCount][];

                for(i = 0; i < this.sequenceCount; ++i)
                {
                    // The stored length for sequence i sets the size of all four per-part arrays
                    // for that sequence.
                    byte partCount = this.sequenceLengths[i];
                    this.cells[i] = new short[partCount];
                    this.cellFlags[i] = new byte[partCount];
                    this.cellOffsetX[i] = new byte[partCount];
                    this.cellOffsetY[i] = new byte[partCount];

                    int j;
                    for(j = 0; j < partCount; ++j)
                    {
                        // Cell indices are masked to 0..255, while the flags and offsets below
                        // stay signed, giving offsets of -128..127.
                        this.cells[i][j] = (short)(stream.readByte() & 255);
                    }

                    for(j = 0; j < partCount; ++j)
                    {
                        this.cellFlags[i][j] = stream.readByte();
                    }

                    for(j = 0; j < partCount; ++j)
                    {
                        this.cellOffsetX[i][j] = stream.readByte();
                    }

                    for(j = 0; j < partCount; ++j)
                    {
                        this.cellOffsetY[i][j] = stream.readByte();
                    }
                }
            }
        }
        catch(Throwable thrown)
        {
            // sneakyThrow always throws itself; declaring a RuntimeException return type lets this
            // throw statement compile without a return.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the original exception, checked or not,
        // propagates with its own type.
        throw (T) thrown;
    }
}
