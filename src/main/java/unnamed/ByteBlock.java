package unnamed;

/**
 * A byte buffer and the count of bytes in use; callers set length themselves after allocate when
 * they fill fewer bytes.
 */
final class ByteBlock
{
    byte[] data;
    int length;

    final void allocate(int size)
    {
        // Replaces any earlier buffer; its contents are not carried over.
        data = new byte[size];
        length = size;
    }
}
