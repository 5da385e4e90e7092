package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class NodeListStorage
extends NodeList
{
    public final void readFrom(ByteArrayInputStream stream)
    {
	// Format: a count, then that many ints, each 4 bytes big-endian.
	size = Serialization.readInt(stream);
	if (this.size != 0) {
	    head = new ListNode(Serialization.readInt(stream), null);
	    ListNode tail = head;
	    for (int i = 1; i < this.size; ++i) {
		// Each read is linked at the tail, so loading keeps the order save wrote.
		tail = tail.next = new ListNode(Serialization.readInt(stream), null);
	    }
	} 
	else {
	    head = null;
	}
    }

    final void writeTo(ByteArrayOutputStream streamToWriteInto) {
	Serialization.writeInt(streamToWriteInto, this.size);
	if (size != 0) {
	    // Assumes every node is an ListNode and that the list holds at least size nodes.
	    ListNode tmp = (ListNode) this.head;
	    for (int i = 0; i < this.size; ++i) {
		Serialization.writeInt(streamToWriteInto, tmp.slot);
		tmp = (ListNode) tmp.next;
	    }
	}
	else {
	    head = null;
	}
    }
}
