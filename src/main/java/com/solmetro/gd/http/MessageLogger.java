/*
 * Writes one debug log line joining key, value and breadcrumb, in that order, at logLevel.
 */
package com.solmetro.gd.http;

import com.solmetro.gd.ndkproxy.GDLog;

public final class MessageLogger {
    public static void log(String key, String value, String breadCrumb, int logLevel) {
        GDLog.DBGPRINTF(logLevel, new StringBuilder(key).append(value).append(breadCrumb).toString());
    }
}
