package com.solmetro.gd.ndkproxy;

/*
 * @Brief - This class is used to cache the method IDs received from the GD
 * native side.
 */
public class GdJniIdCache {

	public static void initialize() {
		// Holding nativeLock keeps native ID caching from overlapping native functions run under
		// the same lock.
		synchronized (NativeExecutionHandler.nativeLock) {
			ndkInit();
		}
	}

	private static native void ndkInit();
}
