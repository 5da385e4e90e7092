/*
 * Keeps a table of named images in parallel arrays that share one slot index. Names are registered
 * first and loaded later, one slot per call. register adds a name or re-marks an existing one, and
 * registerSequence builds numbered names and registers each of them. loadNext moves cursor across
 * the slots: it loads a plain image, clears the slot, or loads an image together with a cut file
 * describing its frames and animations. getImage finds a registered name by hash and then by text,
 * and it returns null for a slot until loadNext has reached that slot.
 */
package unnamed;

final class ImageCache {
    /**
     * All seven arrays are indexed by the same slot number, and only slots below count hold
     * registered entries.
     */
    private LazyString[] names;
    private SpriteImage[] images;
    private AnimationData[] animations;
    /**
     * Per-slot load mode read by loadNext: 1 loads a plain image, 2 clears the image, and 3 treats
     * the name as "image:cutfile". register always writes 1.
     */
    private int[] states;
    private int[] ids;
    private boolean[] loaded;
    /**
     * Cached name hashes, compared before the slower text comparison in register and getImage.
     */
    private int[] hashes;
    int count;
    /**
     * Next slot loadNext will handle. Once it equals count, loading is finished.
     */
    int cursor;
    private int capacity;

    public ImageCache() {
    }

    /**
     * Replaces every array with fresh defaults and drops any earlier entries. count and cursor are
     * left as they are, so this belongs before any registration.
     */
    final void allocate(int n) {
        capacity = n;
        names = new LazyString[capacity];
        images = new SpriteImage[capacity];
        animations = new AnimationData[capacity];
        states = new int[capacity];
        ids = new int[capacity];
        loaded = new boolean[capacity];
        hashes = new int[capacity];
        for (int i = 0; i < capacity; i++) {
            names[i] = null;
            images[i] = null;
            animations[i] = null;
            states[i] = -1;
            ids[i] = -1;
            loaded[i] = false;
            hashes[i] = 0;
        }
    }

    final void register(String name) {
        // A cache that was never allocated has capacity 0 and is sized to 128 here on first use.
        // Once it has been allocated, going past capacity is fatal and the arrays do not grow.
        if (count >= capacity) {
            if (capacity != 0) {
                GameCore.fatal("Too many images registered for FGResLoader. Try FGResLoader::init(max resources)");
                return;
            }
            allocate(128);
        }
        int hash = LazyString.hashOf(name);
        // A duplicate name only re-marks its existing slot, so registering "a.png" twice leaves
        // count at 1.
        for (int i = 0; i < count; i++) {
            if (hash == hashes[i] && names[i].equalsText(name)) {
                loaded[i] = true;
                return;
            }
        }
        names[count] = new LazyString();
        names[count].setText(name);
        hashes[count] = names[count].getHash();
        images[count] = null;
        animations[count] = null;
        states[count] = 1;
        ids[count] = -1;
        loaded[count] = true;
        count++;
    }

    /**
     * Numbers run from 1 to frames. With prefix "run", suffix ".png", frames 3 and zeroPad set,
     * this registers run01.png, run02.png and run03.png. Only numbers below 10 are padded, so 12
     * stays "12".
     */
    final void registerSequence(String prefix, String suffix, int frames, boolean zeroPad, boolean flag) {
        for (int i = 0; i < frames; ++i) {
            int number = i;
            ++number;
            final LazyString path = new LazyString();
            path.appendString(prefix);
            if ((zeroPad) && number < 10) {
                path.appendString("0");
            }
            path.appendInt(number);
            path.appendString(suffix);
            register(path.toNativeString());
        }
    }

    final SpriteImage getSequenceImage(String prefix, String suffix, int index, boolean zeroPad, boolean flag) {
        // The index is zero-based and becomes the same one-based name that registerSequence built:
        // index 0 with zeroPad gives "01".
        ++index;
        final LazyString path = new LazyString();
        path.appendString(prefix);
        if (zeroPad && index < 10) {
            path.appendString("0");
        }
        path.appendInt(index);
        path.appendString(suffix);
        return getImage(path.toNativeString());
    }

    public final SpriteImage getImage(String name) {
        final int hash = LazyString.hashOf(name);
        int found = -1;
        for (int i = 0; i < count; i++) {
            // Only slots in state 1 match, so a name registered in another state is reported as
            // not registered.
            if (hash == hashes[i] && names[i].equalsText(name) && states[i] == 1) {
                found = i;
                break;
            }
        }
        int slot = found;
        if (found != -1) {
            return images[slot];
        }
        // An unknown name is fatal. If fatal returns, the caller gets null.
        final LazyString message = new LazyString();
        message.setText("FGResLoader.getImage >>> requested image not registered:");
        message.appendString(name);
        GameCore.fatal(message.toNativeString());
        return null;
    }

    /**
     * Each call handles one slot, so loading can be spread across frames until cursor reaches
     * count. After that, calls do nothing.
     */
    final void loadNext() {
        if (cursor >= count) {
            return;
        }
        if (states[cursor] == 1) {
            images[cursor] = SpriteImage.load(names[cursor].toNativeString());
        }
        else if (states[cursor] == 2) {
            images[cursor] = null;
        }
        else if (states[cursor] == 3) {
            // entry has the form "image:cutfile"
            final AnimationData animationData = new AnimationData();
            final LazyString imageEntry = names[cursor];
            // The name is split at the colon: "hero.png:hero.cut" gives image path "hero.png" and
            // cut file "hero.cut".
            final LazyString imagePath = imageEntry.substring(0, imageEntry.indexOfText(":"));
            final LazyString cutEntry = names[cursor];
            final LazyString cutPath = cutEntry.substringFrom(cutEntry.indexOfText(":") + 1);
            images[cursor] = SpriteImage.load(imagePath.toNativeString());
            final SpriteImage loadedImage = images[cursor];
            final String cutFileName = cutPath.toNativeString();
            animationData.image = loadedImage;
            final ByteBlock cutFileData = Serialization.loadResource(cutFileName);
        // Error paths break out of this labelled block so that the animation is still stored and
        // cursor still advances below.
        cutFile:
            if (cutFileData == null) {
                GameCore.fatal("could not load cutfile data");
            }
            else {
                final StreamReader reader = new StreamReader();
                reader.setSource(cutFileData);
                // Cut file layout: version, frame count, then for each frame x, y, width, height,
                // two flip offsets and a delay or caption block. After that come the animation
                // count and, for each animation, a name block, a start value, a frame count and
                // frame indices.
                final int version = reader.readInt();
                if (version == 1) {
                    animationData.frameCount = reader.readInt();
                    animationData.parts = new ScrollPanel[animationData.frameCount];
                    animationData.captions = new LazyString[animationData.frameCount];
                    animationData.delays = new int[animationData.frameCount];
                    for (int i = 0; i < animationData.frameCount; ++i) {
                        final int cutX = reader.readInt();
                        final int cutY = reader.readInt();
                        final int cutWidth = reader.readInt();
                        final int cutHeight = reader.readInt();
                        final int cutFlipX = reader.readInt();
                        final int cutFlipY = reader.readInt();
                        animationData.parts[i] = new ScrollPanel();
                        final ScrollPanel part = animationData.parts[i];
                        final SpriteImage sourceImage = animationData.image;
                        final int flipY = cutFlipY;
                        final int flipX = cutFlipX;
                        final int height = cutHeight;
                        final int width = cutWidth;
                        final int y = cutY;
                        final int x = cutX;
                        part.image = sourceImage.image;
                        part.offsetX = x;
                        part.offsetY = y;
                        part.width = width;
                        part.height = height;
                        part.flipOffsetX = flipX;
                        part.flipOffsetY = flipY;
                        part.mirrored = true;
                        // The part is clamped to the image bounds, but the check below uses the
                        // raw file values. For example, x 90 with width 20 on a 100-wide image
                        // becomes width 10 here, yet it is still reported as a bad part.
                        if (part.offsetX < 0) {
                            part.offsetX = 0;
                        }
                        if (part.offsetY < 0) {
                            part.offsetY = 0;
                        }
                        if (part.offsetX + part.width > sourceImage.getWidth()) {
                            part.width = sourceImage.getWidth() - part.offsetX;
                        }
                        if (part.offsetY + part.height > sourceImage.getHeight()) {
                            part.height = sourceImage.getHeight() - part.offsetY;
                        }
                        boolean badCut = false;
                        if (cutX < 0) {
                            badCut = true;
                        }
                        if (cutY < 0) {
                            badCut = true;
                        }
                        if (cutX + cutWidth > loadedImage.getWidth()) {
                            badCut = true;
                        }
                        if (cutY + cutHeight > loadedImage.getHeight()) {
                            badCut = true;
                        }
                        if (badCut) {
                            GameCore.fatal(new StringBuffer().append("bad part in part file:").append(cutFileName).toString());
                            break cutFile;
                        }
                        final LazyString block = reader.readBlock();
                        // A numeric block becomes the frame delay. Any other text is kept as the
                        // caption, and its hash is stored in the delay slot instead.
                        if (block.canParseInt()) {
                            animationData.delays[i] = block.toInt();
                        }
                        else {
                            animationData.captions[i] = block;
                            animationData.delays[i] = block.getHash();
                        }
                    }
                    animationData.size = reader.readInt();
                    animationData.anims = new FrameSequence[animationData.size];
                    animationData.names = new LazyString[animationData.size];
                    animationData.selections = new int[animationData.size];
                readCut:
                    for (int j = 0; j < animationData.size; ++j) {
                        animationData.names[j] = reader.readBlock();
                        // selections holds each animation name's hash, matching the hashes used
                        // for name lookup.
                        animationData.selections[j] = animationData.names[j].getHash();
                        final int startValue = reader.readInt();
                        animationData.anims[j] = new FrameSequence();
                        animationData.anims[j].start(startValue);
                        final int frameTotal = reader.readInt();
                        for (int k = 0; k < frameTotal; ++k) {
                            final int frameIndex = reader.readInt();
                            // -1 is rejected, and every other index goes straight into parts, so
                            // it must lie between 0 and frameCount - 1.
                            if (frameIndex == -1) {
                                GameCore.fatal("illegal frame in animation from cut file");
                                break readCut;
                            }
                            animationData.anims[j].add(animationData.parts[frameIndex]);
                        }
                    }
                }
                else {
                    GameCore.fatal("invalid cutfile version. Are you using the latest CutTool?");
                }
            }
            // Stored even after an error, so the animation may be only partly filled.
            animations[cursor] = animationData;
        }
        // Advances whatever the state was and whether or not loading failed, so a bad slot never
        // stalls the loop.
        ++cursor;
    }
}
