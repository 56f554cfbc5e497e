package com.solmetro.gd.analytics;

/**
 * Trace output under a plain text tag, such as the activity lifecycle trace.
 */
public final class TraceLogger {

    public static void log(String tag, String msg) {
        AnalyticsLogger.logVerbose(tag, msg);
    }
}
