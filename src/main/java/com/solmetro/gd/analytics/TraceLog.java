package com.solmetro.gd.analytics;

/**
 * Trace output of the analytics engine: request and response payloads and state changes, at the
 * analytics logger's levels.
 */
public final class TraceLog {

    private TraceLog() {
    }

    public static void write(String msg, Class tag) {
        AnalyticsLogger.logDetail(tag, msg);
    }

    public static void info(String msg, Class tag) {
        AnalyticsLogger.logInfo(msg, tag);
    }

    public static void debug(String msg, Class tag) {
        AnalyticsLogger.logVerbose(tag, msg);
    }

    public static void warn(String msg, Class tag) {
        AnalyticsLogger.logWarning(msg, tag);
    }
}
