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
    public short[] frameDelay;
    public short[] frameFlags;
    public short[] frameExtra;
    public short[] frameIndex;
    public short[] partX;
    public short[] partY;
    public short[] partW;
    public short[] partH;
    public byte[] partCounts;
    public byte[] partFlags;
    public short[][] partPixels;
    public byte[][] partAlpha;
    public byte[][] partPal;
    public byte[][] partExtra;
    private short count;
    public byte partTotal;

    public FrameData(DataInputStream stream)
    {
        try
        {
            // Three header bytes are skipped unread.
            stream.readByte();
            stream.readByte();
            stream.readByte();
            // A zero byte here means the shorts must be byte-swapped
            int needsSwap = stream.readByte() == 0 ? 1 : 0;
            // Read as a signed byte, so counts of 128 to 255 come in negative and are masked back:
            // -56 becomes 200.
            this.count = (short)stream.readByte();
            // Not masked, so a value above 127 is negative and the whole part block is skipped.
            this.partTotal = stream.readByte();
            if(this.count < 0)
            {
                this.count = (short)(this.count & 255);
            }

            this.frameX = new short[this.count];
            this.frameY = new short[this.count];
            this.frameW = new short[this.count];
            this.frameH = new short[this.count];
            this.frameU = new short[this.count];
            this.frameV = new short[this.count];
            this.frameDelay = new short[this.count];
            this.frameFlags = new short[this.count];
            this.frameExtra = new short[this.count];
            this.frameIndex = new short[this.count];

            int i;
            // Every frame field is stored as its own run of count shorts, in this fixed field
            // order; reading in any other order misaligns the stream.
            for(i = 0; i < this.count; ++i)
            {
                this.frameX[i] = stream.readShort();
            }

            for(i = 0; i < this.count; ++i)
            {
                this.frameY[i] = stream.readShort();
            }

            for(i = 0; i < this.count; ++i)
            {
                this.frameW[i] = stream.readShort();
            }

            for(i = 0; i < this.count; ++i)
            {
                this.frameH[i] = stream.readShort();
            }

            for(i = 0; i < this.count; ++i)
            {
                this.frameU[i] = stream.readShort();
            }

            for(i = 0; i < this.count; ++i)
            {
                this.frameV[i] = stream.readShort();
            }

            for(i = 0; i < this.count; ++i)
            {
                this.frameDelay[i] = stream.readShort();
            }

            for(i = 0; i < this.count; ++i)
            {
                this.frameFlags[i] = stream.readShort();
            }

            for(i = 0; i < this.count; ++i)
            {
                this.frameExtra[i] = stream.readShort();
            }

            for(i = 0; i < this.count; ++i)
            {
                this.frameIndex[i] = stream.readShort();
            }

            // The swap runs only after all shorts are read, so the reading order stays as stored
            // in the file.
            if(needsSwap != 0)
            {
                for(i = 0; i < this.count; ++i)
                {
                    this.frameX[i] = Rng.swapBytes(this.frameX[i]);
                    this.frameY[i] = Rng.swapBytes(this.frameY[i]);
                    this.frameW[i] = Rng.swapBytes(this.frameW[i]);
                    this.frameH[i] = Rng.swapBytes(this.frameH[i]);
                    this.frameU[i] = Rng.swapBytes(this.frameU[i]);
                    this.frameV[i] = Rng.swapBytes(this.frameV[i]);
                    this.frameDelay[i] = Rng.swapBytes(this.frameDelay[i]);
                    this.frameFlags[i] = Rng.swapBytes(this.frameFlags[i]);
                    this.frameExtra[i] = Rng.swapBytes(this.frameExtra[i]);
                    this.frameIndex[i] = Rng.swapBytes(this.frameIndex[i]);
                }
            }

            if(this.partTotal > 0)
            {
                this.partX = new short[this.partTotal];
                this.partY = new short[this.partTotal];
                this.partW = new short[this.partTotal];
                this.partH = new short[this.partTotal];
                this.partCounts = new byte[this.partTotal];
                this.partFlags = new byte[this.partTotal];

                for(i = 0; i < this.partTotal; ++i)
                {
                    this.partX[i] = stream.readShort();
                }

                for(i = 0; i < this.partTotal; ++i)
                {
                    this.partY[i] = stream.readShort();
                }

                for(i = 0; i < this.partTotal; ++i)
                {
                    this.partW[i] = stream.readShort();
                }

                for(i = 0; i < this.partTotal; ++i)
                {
                    this.partH[i] = stream.readShort();
                }

                for(i = 0; i < this.partTotal; ++i)
                {
                    this.partCounts[i] = stream.readByte();
                }

                for(i = 0; i < this.partTotal; ++i)
                {
                    this.partFlags[i] = stream.readByte();
                }

                // Only the shorts are swapped; the byte fields need no reordering.
                if(needsSwap != 0)
                {
                    for(i = 0; i < this.partTotal; ++i)
                    {
                        this.partX[i] = Rng.swapBytes(this.partX[i]);
                        this.partY[i] = Rng.swapBytes(this.partY[i]);
                        this.partW[i] = Rng.swapBytes(this.partW[i]);
                        this.partH[i] = Rng.swapBytes(this.partH[i]);
                    }
                }

                this.partPixels = new short[this.partTotal][];
                this.partAlpha = new byte[this.partTotal][];
                this.partPal = new byte[this.partTotal][];
                this.partExtra = new byte[this.partTotal][];

                for(i = 0; i < this.partTotal; ++i)
                {
                    // A negative count here would make the array allocation throw.
                    byte partCount = this.partCounts[i];
                    this.partPixels[i] = new short[partCount];
                    this.partAlpha[i] = new byte[partCount];
                    this.partPal[i] = new byte[partCount];
                    this.partExtra[i] = new byte[partCount];

                    int j;
                    for(j = 0; j < partCount; ++j)
                    {
                        // Stored as unsigned bytes widened to shorts, giving 0 to 255.
                        this.partPixels[i][j] = (short)(stream.readByte() & 255);
                    }

                    for(j = 0; j < partCount; ++j)
                    {
                        this.partAlpha[i][j] = stream.readByte();
                    }

                    for(j = 0; j < partCount; ++j)
                    {
                        this.partPal[i][j] = stream.readByte();
                    }

                    for(j = 0; j < partCount; ++j)
                    {
                        this.partExtra[i][j] = stream.readByte();
                    }
                }
            }
        }
        catch(Throwable thrown)
        {
            // Wraps no stream error; an I/O failure passes straight to the caller unchecked.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
