/*
 * Public facade whose static methods each pass straight through to the method of the same name in
 * RangesImpl.
 */
package ranges;

import kotlin.ranges.IntProgression;

public final class Ranges extends RangesImpl {
	/**
	 * For example, downTo(5, 2) yields 5, 4, 3, 2.
	 */
	public static IntProgression downTo(int start, int end) {
		return RangesImpl.downTo(start, end);
	}

	public static long minLong(long a, long b) {
		return RangesImpl.minLong(a, b);
	}

	public static int minInt(int a, int b) {
		return RangesImpl.minInt(a, b);
	}

	public static long maxLong(long a, long b) {
		return RangesImpl.maxLong(a, b);
	}

	public static int maxInt(int a, int b) {
		return RangesImpl.maxInt(a, b);
	}
}
