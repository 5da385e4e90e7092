package unnamed;

/**
 * Millisecond timer on the truncated system clock; while paused, elapsed stands in for real time.
 */
public final class Countdown
{
    int startMillis;
    int duration;
    int endMillis;
    boolean paused;
    int elapsed;
    private boolean firstUse;
    
    public Countdown() {
        final int n = 0;
        this.elapsed = 0;
        this.startMillis = n;
        this.duration = n;
        this.endMillis = n;
        this.paused = true;
        this.firstUse = true;
    }
    
    public final void start(final int duration) {
        if (this.firstUse) {
            // Registers with the core's timer list once, on the first start.
            GameCore.getInstance().getEventQueue().add(this);
            this.firstUse = false;
        }
        this.duration = duration;
        this.startMillis = (int)System.currentTimeMillis();
        // Int arithmetic so times stay consistent with the other truncated readings.
        this.endMillis = this.startMillis + this.duration;
        this.paused = false;
    }

    public final void shiftTimes(final int n) {
        // Moving both ends backward by n makes the timer look n ms further along.
        this.endMillis -= n;
        this.startMillis -= n;
    }
    
    public final int elapsedTime() {
        int n = ((int)System.currentTimeMillis() - this.startMillis);
        if (this.paused) {
            n = this.elapsed;
        }
        if (n < 0) {
            // Clamped so a start time shifted into the future reads as zero.
            return 0;
        }
        return n;
    }
    
    public final int remainingTime() {
        if (this.paused) {
            return this.duration - this.elapsed;
        }
        return this.endMillis - (int)System.currentTimeMillis();
    }
    
    public final boolean isExpired() {
        return this.paused ? (this.elapsed >= this.duration) : ((int)System.currentTimeMillis() > this.endMillis);
    }
}
