package com.solmetro.gd.ndkproxy.util;

/**
 * Declarations only: the native side of the dynamics integrity checks (start, finish and the secure
 * file and database storage self-tests). Every member is native, so renaming one or changing its
 * signature breaks its native binding.
 */
public class WindowControl {

    protected native void ndkInit();
    protected native void finishNative();

    /** Secure file storage self-test; true when it passes. */
    protected static native boolean switchWindow1();
    /** Secure database storage self-test; true when it passes. */
    protected static native boolean switchWindow2();
}
