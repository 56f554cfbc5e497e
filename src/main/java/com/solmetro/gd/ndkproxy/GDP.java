/*
 * Logs, then hands process exit to the native layer.
 */
package com.solmetro.gd.ndkproxy;

public final class GDP {

	public static void finish() {
		GDLog.DBGPRINTF(13, "Calling nativeExit()\n");
		nativeExit();
	}

	private native static void nativeExit();

}
