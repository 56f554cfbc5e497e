/*
 * Long time conversions; division truncates, so 1999 ms gives 1 s, and multiplication overflow
 * wraps silently.
 */
package app.device2;

public final class TimeUnits
{
	public static long millisToSeconds(long millis) {
		return millis / 1000;

	}

	public static long secondsToMillis(long sec) {
		return sec * 1000;
	}

	public static long minutesToMillis(long min) {
		return min * 60 * 1000;
	}
}
