/*
 * Stores a linked chain of StwCard nodes as an int count followed by each node's slot in list
 * order. readFrom rebuilds the chain through StwCard.create and writeTo emits the same layout, so
 * the two must stay in step.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class ChainSerializer extends NodeList
{
    public final void readFrom(ByteArrayInputStream stream)
    {
        // A count of 0 gives an empty deck; next is cleared on the last node.
        size = Serialization.readInt(stream);
        if (size == 0) {
            head = null;
            return;
        }
        // The head is built before the loop, so the loop starts at 1 and always has a node to link
        // from.
        head = StwCard.create(Serialization.readInt(stream));
        StwCard node = (StwCard)head;
        for(int i = 1; i < size; i++) {
            node.next = StwCard.create(Serialization.readInt(stream));
            node = (StwCard)node.next;
        }
        node.next = null;
    }

    public final void writeTo(ByteArrayOutputStream stream)
    {
        Serialization.writeInt(stream, size);
        for(StwCard node = (StwCard)head; node != null; ) {
            Serialization.writeInt(stream, node.slot);
            node = (StwCard)node.next;
        }
    }

}
