package com.solmetro.gt.ndkproxy;

/**
 * Static wrappers over the GT library's native start-up calls.
 */
public final class GTInit {
    public static native void initialize();

    public static native boolean isIccServerEnabled();
}
