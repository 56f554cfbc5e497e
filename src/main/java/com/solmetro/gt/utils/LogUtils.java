package com.solmetro.gt.utils;

import android.util.Log;

import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * Writes an exception's stack trace to the GT debug log.
 */
public final class LogUtils {
    public static void logStackTrace(Throwable throwable) {
        GTLog.DBGPRINTF(12, Log.getStackTraceString(throwable));
    }
}
