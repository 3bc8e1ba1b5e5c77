package app.range;

/**
 * The range and comparison helpers that TimeMath's functions forward to: minimum, maximum,
 * clamping, and the progressions of this package (downTo, step, rangeTo).
 */
public class Ranges {

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    public static long min(long a, long b) {
        return Math.min(a, b);
    }

    public static float min(float a, float b) {
        return Math.min(a, b);
    }

    public static int max(int a, int b) {
        return Math.max(a, b);
    }

    public static long max(long a, long b) {
        return Math.max(a, b);
    }

    public static float max(float a, float b) {
        return Math.max(a, b);
    }

    /** value limited to [minimumValue, maximumValue]; fails when the bounds are reversed. */
    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum "
                    + maximumValue + " is less than minimum " + minimumValue + ".");
        }
        if (value < minimumValue) {
            return minimumValue;
        }
        return Math.min(value, maximumValue);
    }

    /** from, from - 1, ... down to to. */
    public static IntProgression downTo(int from, int to) {
        return IntProgression.Companion.of(from, to, -1);
    }

    /** The same progression in the same direction, with the given (positive) step. */
    public static IntProgression step(IntProgression progression, int step) {
        if (step <= 0) {
            throw new IllegalArgumentException("Step must be positive, was: " + step + ".");
        }
        return IntProgression.Companion.of(progression.getFirst(), progression.getLast(),
                progression.getStep() > 0 ? step : -step);
    }

    /** from..to. */
    public static IntRange rangeTo(int from, int to) {
        return new IntRange(from, to);
    }
}
