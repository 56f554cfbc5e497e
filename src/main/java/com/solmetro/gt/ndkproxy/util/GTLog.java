package com.solmetro.gt.ndkproxy.util;

import com.solmetro.gd.ndkproxy.GDLog;

/**
 * Debug print of the GT layer; the levels are those of GDLog (12 error, 13 warning, 14 info, 16 detail).
 */
public final class GTLog {

    public static void DBGPRINTF(int level, String message) {
        GDLog.DBGPRINTF(level, message);
    }

    public static void DBGPRINTF(int level, String tag, String message) {
        GDLog.DBGPRINTF(level, tag, message);
    }
}
