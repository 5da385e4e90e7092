package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class NodeListRecord extends NodeList {
    /**
     * Reads a count followed by that many slot ids and rebuilds the chain of CareerCard nodes; a
     * count of 0 gives an empty deck.
     */
    public final void readFrom(final ByteArrayInputStream byteArrayInputStream) {
        this.size = Serialization.readInt(byteArrayInputStream);
        if (this.size == 0) {
            this.head = null;
            return;
        }
        this.head = CareerCard.create(Serialization.readInt(byteArrayInputStream));
        ListNode next = (CareerCard)this.head;
        for (int i = 1; i < this.size; ++i) {
            next.next = CareerCard.create(Serialization.readInt(byteArrayInputStream));
            next = (CareerCard)next.next;
        }
        // Terminates the chain so that writeTo's walk stops after size nodes.
        next.next = null;
    }
    
    /**
     * Writes the same layout readFrom expects: the count, then each node's slot id in list order.
     */
    public final void writeTo(final ByteArrayOutputStream byteArrayOutputStream) {
        Serialization.writeInt(byteArrayOutputStream, this.size);
        for (ListNode node = (CareerCard)this.head; node != null; node = (CareerCard)node.next) {
            Serialization.writeInt(byteArrayOutputStream, node.slot);
        }
    }
}
