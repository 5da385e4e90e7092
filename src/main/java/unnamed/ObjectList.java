/*
 * Growable array of objects whose items, capacity and size fields callers read directly; add grows
 * the array by a fixed step when it is full.
 */
package unnamed;

final class ObjectList {
    Object[] items;
    int capacity;
    int size;
    private int growBy;
    
    public ObjectList() {
        this.init(8, 16);
    }
    
    public ObjectList(final int n, final int n2) {
        this.init(16, 8);
    }
    
    private void init(final int n, final int growBy) {
        this.growBy = growBy;
        this.resize(n);
        this.size = 0;
    }
    
    public final void add(final Object o) {
        if (this.capacity < this.size + 1) {
            this.resize(this.capacity + this.growBy);
        }
        this.items[this.size] = o;
        ++this.size;
    }
    
    private void resize(final int n) {
        final Object[] array = new Object[n];
        if (this.items != null) {
            // Copies only the first size entries, so a new length n must be at least size.
            System.arraycopy(this.items, 0, array, 0, this.size);
        }
        this.items = array;
        this.capacity = n;
    }
}
