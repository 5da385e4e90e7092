/*
 * Measures time against the wall clock, truncated to int milliseconds, for a span that is either
 * running or paused. start adds the instance to the game's event queue on first use only and sets
 * the end time. While paused, elapsedTime, remainingTime and isExpired use the stored elapsed
 * value instead of the clock.
 */
package unnamed;

public final class Countdown
{
    int startMillis;
    int duration;
    int endMillis;
    boolean paused;
    int elapsed;
    private boolean firstUse;
    
    public Countdown() {
        this.elapsed = 0;
        this.startMillis = 0;
        this.duration = 0;
        this.endMillis = 0;
        this.paused = true;
        this.firstUse = true;
    }
    
    public final void start(final int duration) {
        if (this.firstUse) {
            GameCore.getInstance().getEventQueue().add(this);
            this.firstUse = false;
        }
        this.duration = duration;
        this.startMillis = (int)System.currentTimeMillis();
        this.endMillis = this.startMillis + this.duration;
        this.paused = false;
    }

    public final void shiftTimes(final int millis) {
        // Moving both ends backward by millis makes the timer look millis ms further along.
        this.endMillis -= millis;
        this.startMillis -= millis;
    }
    
    public final int elapsedTime() {
        int elapsed = ((int)System.currentTimeMillis() - this.startMillis);
        if (this.paused) {
            elapsed = this.elapsed;
        }
        if (elapsed < 0) {
            return 0;
        }
        return elapsed;
    }
    
    public final int remainingTime() {
        if (this.paused) {
            return this.duration - this.elapsed;
        }
        // Goes negative once the end has passed; FrameSequence uses that overrun.
        return this.endMillis - (int)System.currentTimeMillis();
    }
    
    public final boolean isExpired() {
        // While running, expiry needs the clock to be strictly past endMillis.
        return this.paused ? (this.elapsed >= this.duration) : ((int)System.currentTimeMillis() > this.endMillis);
    }
}
