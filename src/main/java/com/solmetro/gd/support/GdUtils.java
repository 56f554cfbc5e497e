package com.solmetro.gd.support;

import com.solmetro.gd.init.Initializer;

/**
 * Static helpers of the GD runtime. Loading the class runs the native initialization once, so
 * reading initState is enough to make sure it has been tried.
 */
public final class GdUtils {

    public static final int INIT_LOADED = 1;
    public static final int INIT_FAILED = -1;

    /**
     * INIT_LOADED once the GD native library is loaded, INIT_FAILED while it could not be.
     */
    public static int initState;

    static {
        Initializer.initialize();
    }

    public static boolean needsInitialization() {
        return initState != INIT_LOADED;
    }

    /**
     * Without the GD runtime loaded the application runs standalone.
     */
    public static boolean isStandalone() {
        return initState != INIT_LOADED;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(String value) {
        return isEmpty(value);
    }

    /**
     * A key without a name can't be stored, so it is blocked.
     */
    public static boolean isKeyBlocked(String key) {
        return isEmpty(key);
    }
}
