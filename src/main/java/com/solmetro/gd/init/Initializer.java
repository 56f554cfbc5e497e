package com.solmetro.gd.init;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.support.GdUtils;

/**
 * Loads the GD native library that the runtime's native methods belong to and records the outcome
 * in GdUtils.initState.
 */
public final class Initializer {

    public static synchronized void initialize() {
        try {
            System.loadLibrary("gd");
            GdUtils.initState = GdUtils.INIT_LOADED;
        } catch (UnsatisfiedLinkError e) {
            GdUtils.initState = GdUtils.INIT_FAILED;
            AnalyticsLogger.logWarning(Initializer.class, "GD native library not available: " + e.getMessage());
        }
    }
}
