/*
 * Plays a list of frames, each shown for frameDuration ms and timed by a Countdown. start clears
 * the frames, so frames are added after it. Until startTimer is called the sequence loops;
 * startTimer marks it finished, so it plays one pass and then holds the last frame, after which
 * isExpired turns true.
 */
package unnamed;

class FrameSequence {
    ObjectList items;
    Countdown timer;
    boolean finished;
    private int frameDuration;
    
    FrameSequence() {
        this.items = new ObjectList();
        this.timer = new Countdown();
    }
    
    void start(final int frameDuration) {
        this.frameDuration = frameDuration;
        this.finished = false;
        // A zero duration only starts the clock; currentIndex then replaces it with a full pass.
        this.timer.start(0);
        final ObjectList items;
        for (int i = 0, capacity = (items = this.items).capacity; i < capacity; ++i) {
            items.items[i] = null;
        }
        items.size = 0;
    }
    
    final void add(final SpriteImage image) {
        this.items.add(image);
    }
    
    final void loadFrames(final ImageCache imageCache, final String prefix, final String suffix, final int count, final boolean zeroPad, final boolean flag) {
        for (int i = 0; i < count; ++i) {
            this.add(imageCache.getSequenceImage(prefix, suffix, i, zeroPad, flag));
        }
    }
    
    int totalDuration() {
        return this.frameDuration * this.items.size;
    }
    
    final SpriteImage get(final int index) {
        if (index < 0) {
            return null;
        }
        if (index >= this.items.size) {
            return null;
        }
        return (SpriteImage)this.items.items[index];
    }
    
    final void startTimer() {
        this.timer.start(this.totalDuration());
        this.finished = true;
    }
    
    final boolean isExpired() {
        if (!this.finished) {
            return false;
        }
        return this.timer.isExpired();
    }
    
    public int currentIndex() {
        if (this.items.size == 0) {
            return -1;
        }
        if (!this.timer.paused) {
            // restart the loop, carrying over the time already past the end
            while (this.timer.isExpired() && !this.finished) {
                // Example: 4 frames of 100 ms, 450 ms in: remaining is -50, so the restart is
                // shifted by 50 and frame 0 shows.
                final int n = -this.timer.remainingTime();
                this.timer.start(this.totalDuration());
                this.timer.shiftTimes(n);
            }
        }
        int size;
        // Clamped to the last frame, which also holds a finished pass in place.
        if ((size = this.timer.elapsedTime() / this.frameDuration) >= this.items.size) {
            size = this.items.size - 1;
        }
        return size;
    }
    
    final SpriteImage current() {
        return this.get(this.currentIndex());
    }
}
