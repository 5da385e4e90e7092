/*
 * Adds value2 scaled by factor per mille to value: whole thousands go through MathUtil fixed-point
 * multiplication, and the remainder through integer division.
 */
package unnamed;

public final class Scaler {

    private Scaler() {
    }

    public static int scalePerMille(int value, int value2, int factor) {
        int n;

        if ((n = factor / 1000) != 0) {
            value += MathUtil.mul(value2, MathUtil.toFixed(n));
            factor -= n * 1000;
        }

        return value + (value2 * factor) / 1000;
    }

    public Scaler(ListNode engine) {
        this.engine = engine;
    }

    ListNode engine;
}
