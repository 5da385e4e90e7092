package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class NodeListStorage
extends NodeList
{
    public final void load(ByteArrayInputStream stream)
    {
	// Format: a count, then that many ints, each 4 bytes big-endian.
	size = Serialization.readInt(stream);
	if (this.size != 0) {
	    head = new IndexedNode(Serialization.readInt(stream), null);
	    for (int i = 1; i < this.size; ++i) {
		// Each read is pushed at the head, so loading reverses the order save wrote.
		head = new IndexedNode(Serialization.readInt(stream), head);
	    }
	} 
	else {
	    head = null;
	}
    }

    final void save(ByteArrayOutputStream streamToWriteInto) {
	Serialization.writeInt(streamToWriteInto, this.size);
	if (size != 0) {
	    // Assumes every node is an IndexedNode and that the list holds at least size nodes.
	    IndexedNode tmp = (IndexedNode) this.head;
	    for (int i = 0; i < this.size; ++i) {
		Serialization.writeInt(streamToWriteInto, tmp.index);
		tmp = (IndexedNode) tmp.next;
	    }
	}
	else {
	    head = null;
	}
    }
}
