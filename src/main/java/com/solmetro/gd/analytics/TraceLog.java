package com.solmetro.gd.analytics;

/**
 * Trace output of the analytics engine: request and response payloads and state changes, at the
 * analytics logger's levels.
 */
public final class TraceLog {

    public static void write(String msg, Class tag) {
        AnalyticsLogger.logDetail(tag, msg);
    }
}
