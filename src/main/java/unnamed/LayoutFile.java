/*
 * Parses a binary layout resource into parallel per-item arrays and a table of item names, then
 * answers name lookups against it. load reads the header, builds the name table and a matching
 * array of name hashes, and fills one slot per item in each array. load must succeed before the
 * other methods are called, since they read those arrays. check and indexOf resolve a name to its
 * table index with findIndex, then scan for items whose ys value equals that index. getItemName
 * goes the other way, using an item's xs value as its index into the name table.
 */
package unnamed;

final class LayoutFile
{

    public LayoutFile()
    {
    }

    /**
     * The stream holds a five-byte magic, an int version that must be 4, width, height, a skipped
     * int, the name count and names, then the item count and one record per item. A missing
     * resource or a wrong version reports through GameCore.fatal before returning false.
     */
    public final boolean load(String s)
    {
        ByteBlock rawData;
        if((rawData = Serialization.loadResource(s)) == null)
        {
            LazyString errMessage = new LazyString();
            errMessage.setText("Could not load layout file: ");
            errMessage.appendString(s);
            GameCore.fatal(errMessage.toNativeString());
            return false;
        }
        StreamReader reader = new StreamReader();
        reader.setSource(rawData);

        ByteBlock magicBytes = new ByteBlock();
        magicBytes.allocate(5);
        for(int i = 0; i < 5; i++)
        {
            magicBytes.data[i] = reader.readByte();
        }
        magicBytes.length = 5;
        LazyString magic = new LazyString();
        magic.setFromRaw(magicBytes);
        // A wrong magic returns false without calling GameCore.fatal, unlike the two other
        // failures.
        if(!magic.equalsText("FGLYT"))
        {
            return false;
        }

        int version = reader.readInt();
        if(version != 4)
        {
            LazyString errMessage2 = new LazyString();
            errMessage2.setText("Invalid version of layout file: ");
            errMessage2.appendString(s);
            GameCore.fatal(errMessage2.toNativeString());
            return false;
        }
        int width = reader.readInt();
        int height = reader.readInt();
        reader.readInt();
        int nameCount = reader.readInt();
        entries = new ObjectList(16, 8);
        // A repeated name shares the entry stored first, so every name keeps its index in the table.
        for(int n = 0; n < nameCount; n++)
        {
            String entryRaw = reader.readBlock().toNativeString();
            int k = 0;

            // Only add names that are not stored yet
            boolean found = false;
            while(k < entries.size)
            {
                LazyString existing = (LazyString)entries.items[k];
                if(!existing.equalsText(entryRaw))
                {
                    k++;
                    continue;
                }

                found = true;
                break;
            }
            if(!found)
            {
                LazyString entry = new LazyString(entryRaw);
                entries.add(entry);
            }
            else
            {
                entries.add(entries.items[k]);
            }
        }

        // Hashes are indexed like entries, so findIndex compares hashes first and only calls
        // equalsText on a hash match; a repeated name gets equal hashes at each of its positions.
        keyHashes = new int[nameCount];
        for(int m = 0; m < nameCount; m++)
        {
            LazyString name = (LazyString)entries.items[m];
            keyHashes[m] = LazyString.hashOf(name.toNativeString());
        }

        int rawItemCount = reader.readInt();
        this.width = width;
        this.height = height;
        this.mask = 0x418c05;
        itemCount = rawItemCount;
        widths = new int[itemCount];
        heights = new int[itemCount];
        visible = new boolean[itemCount];
        styles = new int[itemCount];
        groups = new int[itemCount];
        xs = new int[itemCount];
        ys = new int[itemCount];
        icons = new SpriteImage[itemCount];
        checked = new boolean[itemCount];
        colors = new int[itemCount];
        flags = new int[itemCount];
        extras = new int[itemCount];
        // 0xff00ff is the colour kept by any item whose name does not start with "0x".
        for(int i = 0; i < itemCount; i++)
        {
            colors[i] = 0xff00ff;
            flags[i] = 0;
        }

        for(int i = 0; i < itemCount; i++)
        {
            // Each record is x, y, w, h, an optional visible byte, style, group, flags and one
            // skipped int.
            int x = reader.readInt();
            int y = reader.readInt();
            int w = reader.readInt();
            int h = reader.readInt();
            boolean isVisible;
            // If the stream ended after the four ints, the visible byte is not read and the item
            // stays hidden.
            if(reader.endReached)
            {
                isVisible = false;
            } else
            {
                isVisible = reader.readByte() != 0;
            }
            int rawStyle = reader.readInt();
            int rawGroup = reader.readInt();
            int rawFlags = reader.readInt();
            reader.readInt();
            int groupKey = rawGroup;
            int indexOrStyle = rawStyle;
            widths[i] = w;
            heights[i] = h;
            visible[i] = isVisible;
            styles[i] = indexOrStyle;
            groups[i] = groupKey;
            // xs and ys also serve as name indices: getItemName reads xs[i] as an index into
            // entries, and check and indexOf match ys[i] against a name index.
            xs[i] = x;
            ys[i] = y;
            checked[i] = false;
            flags[i] = rawFlags;
            // Item names starting with "0x" hold a hex colour
            LazyString groupLabel;
            // getItemName needs xs[i], which is set just above. For example, a name "0xff8000"
            // gives hex "ff8000" and colour 0xff8000.
            if((groupLabel = new LazyString(getItemName(i))).startsWith("0x"))
            {
                LazyString hex;
                hex = groupLabel.substringFrom(2);
                int colour = hex.toIntFromHex();
                colors[i] = colour;
            }
        }

        // Every successful load resets these indices to -1, except pressedIndex, which starts at
        // 0.
        focusIndex = -1;
        hoverIndex = -1;
        anchorIndex = -1;
        dragIndex = -1;
        pressedIndex = 0;
        return true;
    }

    /**
     * Marks every item whose ys value equals the name's index. An unknown name changes nothing,
     * and marks set by earlier calls are cleared only by the next load.
     */
    public final void check(String s)
    {
        int target;
        if((target = findIndex(s)) == -1)
        {
            return;
        }
        for(int i = 0; i < itemCount; i++)
        {
            if(ys[i] == target)
            {
                checked[i] = true;
            }
        }

    }

    /**
     * Returns the first item, in file order, whose ys value equals the name's index. Returns -1 if
     * the name is unknown or no item matches.
     */
    public final int indexOf(String s)
    {
        int target;
        if((target = findIndex(s)) == -1)
        {
            return -1;
        }
        for(int i = 0; i < itemCount; i++)
        {
            if(ys[i] == target)
            {
                return i;
            }
        }

        return -1;
    }

    final String getItemName(int i)
    {
        int nameIndex = xs[i];
        LazyString name = (LazyString)entries.items[nameIndex];
        return name.toNativeString();
    }

    /**
     * Returns the lowest table index holding the name, so the first position of a repeated name
     * wins; returns -1 when the name is absent.
     */
    private int findIndex(String s)
    {
        int hash = LazyString.hashOf(s);
        for(int i = 0; i < entries.size; i++)
        {
            if(hash == keyHashes[i])
            {
                LazyString stored = (LazyString)entries.items[i];
                if(stored.equalsText(s))
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Rounds down to a multiple of 25 for non-negative input, e.g. 57 gives 57 - 7 = 50. Java's %
     * keeps the sign, so negative input rounds toward zero, e.g. -30 gives -25.
     */
    static int alignTo25(int i)
    {
        if(i % 25 == 0)
        {
            return i;
        } else
        {
            return i - i % 25;
        }
    }

    public int itemCount;
    int widths[];
    int heights[];
    private int xs[];
    private int ys[];
    public int styles[];
    public int groups[];
    public boolean visible[];
    public SpriteImage icons[];
    public boolean checked[];
    public int colors[];
    public int flags[];
    int extras[];
    private int keyHashes[];
    int pressedIndex;
    int focusIndex;
    int hoverIndex;
    int anchorIndex;
    int dragIndex;
    public int width;
    public int height;
    public int mask;
    /**
     * Holds one slot per name read, in file order; a repeated name fills several slots that point
     * at the same object.
     */
    private ObjectList entries;
}
