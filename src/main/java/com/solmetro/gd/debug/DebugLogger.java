/*
 * Logs pre, value and post joined through GDLog.DBGPRINTF at the given level; for example "a=",
 * true and ";" log "a=true;".
 */
package com.solmetro.gd.debug;

import com.solmetro.gd.ndkproxy.GDLog;

public final class DebugLogger {

    public static void log(final String pre, final boolean value, final String post, final int logLevel) {
        GDLog.DBGPRINTF(logLevel, new StringBuilder(pre).append(value).append(post).toString());
    }
}
