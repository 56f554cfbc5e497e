package com.solmetro.gd.ndkproxy;

import android.util.Log;

/**
 * Debug print of the GD runtime. The level is the runtime's: 12 error, 13 warning, 14 info, 16 detail and above
 * for tracing. Lines go to the Android log under the "GD" tag, or under the caller's tag when one is given.
 */
public final class GDLog {

    private static final String TAG = "GD";

    public static void DBGPRINTF(int level, String message) {
        DBGPRINTF(level, TAG, message);
    }

    public static void DBGPRINTF(int level, String tag, String message) {
        Log.println(priority(level), tag, message == null ? "null" : message);
    }

    /**
     * The throwable's stack trace follows the message.
     */
    public static void DBGPRINTF(int level, String message, Throwable throwable) {
        DBGPRINTF(level, TAG, message + "\n" + Log.getStackTraceString(throwable));
    }

    private static int priority(int level) {
        if (level <= 12) {
            return Log.ERROR;
        }
        if (level == 13) {
            return Log.WARN;
        }
        if (level == 14) {
            return Log.INFO;
        }
        return level <= 16 ? Log.DEBUG : Log.VERBOSE;
    }
}
