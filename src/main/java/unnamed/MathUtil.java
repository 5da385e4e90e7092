/*
 * Fixed-point arithmetic in 24.8 format. It widens to long so products and shifted dividends do
 * not overflow before being scaled back.
 */
package unnamed;

/**
 * Fixed-point helpers with 8 fractional bits; angles are fixed-point degrees.
 */
final class MathUtil
{
    static int toFixed(int value)
    {
        return value << 8;
    }

    static int fromFixed(int value)
    {
        return value >> 8;
    }

    static int mul(int a, int b)
    {
        return (int) (((long) a * b) >> 8);
    }

    static int div(int a, int b)
    {
        // A zero b throws ArithmeticException.
        return (int) (((long) a << 8) / b);
    }

    static int fromDegrees(int degrees)
    {
        return toFixed(degrees);
    }

    static int sin(int angle)
    {
        // Sine scaled by 256 and truncated toward zero; toFixed(90) gives 256.
        return (int) (Math.sin(Math.toRadians(angle / 256.0)) * 256);
    }
}
