/*
 * Turns a text page index into a LazyString filled from that page's bytes.
 */
package unnamed;

final class ItemFactory
{
    public ItemFactory() {}
    
    static LazyString createItem(int index) {
	ByteText text = TextRenderer.getPageByIndex(index, null);
	LazyString item = new LazyString();
	item.setFromBytes(text);
	return item;
    }
}
