package com.solmetro.gd.ndkproxy;

import android.os.SystemClock;

/**
 * @brief - This class represents the NDK event used for the handler
 *        communication between the java world and native world.
 */
class NDKExecutionEvent implements Runnable, Comparable<NDKExecutionEvent> {

	final long callbackTaskId;

	/**
	 * This is a deadline, not a start time: for example, 10000 ms since boot plus a 500 ms timeout
	 * gives 10500. elapsedRealtime ignores wall-clock changes.
	 */
	final long elapsedRealtimeStart;

	NDKExecutionEvent(long callbackTaskId, long timeoutMillis) {
		this.callbackTaskId = callbackTaskId;
		this.elapsedRealtimeStart = SystemClock.elapsedRealtime()
				+ timeoutMillis;
	}

	@Override
	public int compareTo(NDKExecutionEvent another) {
		// Earliest deadline sorts first. Long.compare avoids the overflow that subtracting the two
		// longs could cause.
		return Long.compare(elapsedRealtimeStart,
				another.elapsedRealtimeStart);
	}

	@Override
	public void run() {
		// Native callbacks run under the shared nativeLock, one at a time.
		synchronized (NativeExecutionHandler.nativeLock) {
			NativeExecutionHandler.executeNDKFunction(callbackTaskId);
		}
	}
}
