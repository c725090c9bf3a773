/*
 * An immutable closed integer interval whose bounds are both inclusive.
 */
package config_parser.parser;

public class IntRange {
    private final int minValue;
    private final int maxValue;

    /**
     * Bounds given in reverse are swapped, so (5, 2) yields the range 2..5.
     */
    public IntRange(int minValue, int maxValue) {
        this.minValue = Math.min(minValue, maxValue);
        this.maxValue = Math.max(minValue, maxValue);
    }

    public boolean contains(int value) {
        return value >= minValue && value <= maxValue;
    }
    /**
     * The upper bound Integer.MAX_VALUE stands in for unbounded, so every non-negative int is
     * contained.
     */
    public static IntRange getZeroInfRange() {
        return new IntRange(0,Integer.MAX_VALUE);
    }
    public static IntRange getOneInfRange() {
        return new IntRange(1,Integer.MAX_VALUE);
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }
}
