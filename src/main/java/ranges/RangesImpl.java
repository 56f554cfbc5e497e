/*
 * Static helpers for a descending progression and for the minimum and maximum of two ints or
 * longs.
 */
package ranges;

import kotlin.ranges.IntProgression;

class RangesImpl extends RangesBase {
    public static IntProgression downTo(int start, int end) {
        // Step -1 counts down, so a start below the end, as in downTo(1, 3), gives an empty
        // progression.
        return IntProgression.Companion.fromClosedRange(start, end, -1);
    }

    public static long minLong(long a, long b) {
        // When the values are equal, the comparison fails and a is returned. The max helpers
        // behave the same way.
        return a > b ? b : a;
    }

    public static int minInt(int a, int b) {
        return a > b ? b : a;
    }

    public static long maxLong(long a, long b) {
        return a < b ? b : a;
    }

    public static int maxInt(int a, int b) {
        return a < b ? b : a;
    }

}
