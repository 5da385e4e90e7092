/*
 * Holds two parallel four-element int arrays together with a count that starts at zero.
 */
package unnamed;

public final class ValueSet
{
    public int firstValues[];
    public int secondValues[];
    public int count;
    
    public ValueSet()
    {        
        this.firstValues = new int[4];
        this.secondValues = new int[4];
    }
}
