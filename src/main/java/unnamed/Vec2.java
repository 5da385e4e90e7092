/*
 * Mutable integer 2D point with in-place set, copy, subtract and length.
 */
package unnamed;

/**
 * A point or offset in fixed-point units.
 */
final class Vec2
{
    int x;
    int y;

    final void set(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    final void copyFrom(Vec2 other)
    {
        x = other.x;
        y = other.y;
    }

    final void subtract(Vec2 other)
    {
        x -= other.x;
        y -= other.y;
    }

    final int length()
    {
        // Squaring in double avoids int overflow; the cast truncates, so (1,1) gives 1.
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }
}
