package com.solmetro.gd.logging;

import com.solmetro.gd.storage.StringConcat;
import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * Logs three pieces joined into one message at the given debug level.
 */
public final class ConcatLogger {
    public static void log(String first, String second, String third, int level, String tag) {
        GTLog.DBGPRINTF(level, tag, StringConcat.concat(StringConcat.concat(first, second), third));
    }
}
