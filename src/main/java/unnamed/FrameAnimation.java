package unnamed;

/**
 * A FrameSequence whose frames may each have their own duration, or that plays a list of cell
 * numbers of one sheet, one cell per step.
 */
final class FrameAnimation extends FrameSequence
{
    private int step;
    /**
     * Room for 16 timed frames and 16 cells; a 17th of either throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] durations = new int[16];
    private int[] cells = new int[16];
    private int cellCount;

    final void start(int step)
    {
        super.start(step);
        this.step = step;
        // Clears any cell list, so after a restart the animation plays its frames again until
        // addLoopFrame adds cells.
        cellCount = 0;
    }

    final void addFrame(SpriteImage image)
    {
        addFrame(image, step);
    }

    final void addFrame(SpriteImage image, int duration)
    {
        // Indexed by items.size before add, so this duration lines up with the frame add appends.
        durations[items.size] = duration;
        add(image);
    }

    final void addLoopFrame(int cell)
    {
        cells[cellCount++] = cell;
    }

    final SpriteImage frameAt(int index)
    {
        return get(index);
    }

    final void play()
    {
        startTimer();
    }

    final boolean isFinished()
    {
        return isExpired();
    }

    /** The current cell number, or the current frame index when no cells were added. */
    final int getFrame()
    {
        int index = currentIndex();
        return cellCount > 0 ? cells[index] : index;
    }

    final SpriteImage currentFrame()
    {
        return current();
    }

    private int stepCount()
    {
        return cellCount > 0 ? cellCount : items.size;
    }

    private int durationOf(int index)
    {
        // With cells, every step lasts the step given to start, and the per-frame durations are
        // not used.
        return cellCount > 0 ? step : durations[index];
    }

    int totalDuration()
    {
        int total = 0;
        for (int i = 0; i < stepCount(); i++) {
            total += durationOf(i);
        }
        return total;
    }

    public int currentIndex()
    {
        // The base class restarts a looping timer when it runs out.
        if (super.currentIndex() < 0) {
            return -1;
        }
        int time = timer.elapsedTime();
        int index = 0;
        // Durations 100, 200, 300 and 250 elapsed: 100 is passed, 150 is under 200, so index 1.
        // The index never goes past the last step.
        while (index < stepCount() - 1 && time >= durationOf(index)) {
            time -= durationOf(index);
            index++;
        }
        return index;
    }
}
