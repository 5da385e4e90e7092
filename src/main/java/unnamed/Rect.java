package unnamed;

/** A rectangle of the screen or the board: position and size, clipped against others. */
final class Rect {
    int x;
    int y;
    int width;
    int height;

    final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * This copies the values, so later changes to other do not affect this rect.
     */
    final void set(Rect other) {
        set(other.x, other.y, other.width, other.height);
    }

    /** Takes other inset by dx on the left and right and dy on the top and bottom (negative grows it). */
    final void setRelative(Rect other, int dx, int dy) {
        set(other.x + dx, other.y + dy, other.width - 2 * dx, other.height - 2 * dy);
    }

    /** Clips this to other; true when something is left. */
    final boolean intersect(Rect other) {
        // Both far edges are taken before x and y move, because they need the old x and y.
        int right = Math.min(x + width, other.x + other.width);
        int bottom = Math.min(y + height, other.y + other.height);
        x = Math.max(x, other.x);
        y = Math.max(y, other.y);
        // Clamping at 0 makes disjoint rects empty rather than negative, e.g. (0,0,10,10) against
        // (5,5,10,10) leaves (5,5,5,5).
        width = Math.max(0, right - x);
        height = Math.max(0, bottom - y);
        return width > 0 && height > 0;
    }
}
