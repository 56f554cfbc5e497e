package com.garrobex.security.threat.internal.util;

import android.util.Log;

/**
 * Log output of the threat status classes.
 */
public final class ThreatStatusLog {

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logErrorWithThrowable(String tag, Throwable e) {
        Log.e(tag, e.getMessage(), e);
    }
}
