/*
 * Holds one linked-list node with integer position, kind, extra and value fields. Each constructor
 * fills a different subset of the fields, and readFrom fills all five from a stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class Record
{
	/**
	 * next starts as null, so a new record ends a list until it is linked.
	 */
	Record next = null;    
    int posX;
    int posY;
    int kind;
    int extra;
	int value;
    
    
    public Record()
    {
	}
        
    
    Record(int posX, int kind)
    {
        this.posX = posX;
        this.kind = kind;
    }
    
	Record(int posX, int kind, int value)
    {
		this.posX = posX;		
		this.kind = kind;
		this.value = value;		
	}

    Record(int posX, int kind, int posY, int extra)
    {
        this.posX = posX;
        this.kind = kind;
        this.posY = posY;
        this.extra = extra;
    }
    

	final void readFrom(ByteArrayInputStream in)
    {
        // In the stream the fields come in the order kind, posX, posY, extra, value, which differs
        // from the argument order of the constructors.
        this.kind = Serialization.readInt(in);
        this.posX = Serialization.readInt(in);
        this.posY = Serialization.readInt(in);
        this.extra = Serialization.readInt(in);               
		this.value = Serialization.readInt(in);
    }
}
