package com.solmetro.gd.logging;

import com.solmetro.gd.ndkproxy.GDLog;

/**
 * Trace lines of the GD data-collection and analytics code, written through GDLog: trace and log at detail
 * level under a short tag, info, warn and debug with the calling class as tag.
 */
public final class TraceLog {

    public static void trace(String tag, String message) {
        GDLog.DBGPRINTF(16, tag, "TRACE " + message);
    }

    public static void log(String tag, String message) {
        GDLog.DBGPRINTF(16, tag, message);
    }

    public static void info(String message, Class<?> tag) {
        GDLog.DBGPRINTF(14, tag.getSimpleName(), message);
    }

    public static void warn(String message, Class<?> tag) {
        GDLog.DBGPRINTF(13, tag.getSimpleName(), message);
    }

    public static void debug(String message, Class<?> tag) {
        GDLog.DBGPRINTF(16, tag.getSimpleName(), message);
    }
}
