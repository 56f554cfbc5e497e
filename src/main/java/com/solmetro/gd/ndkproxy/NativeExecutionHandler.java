package com.solmetro.gd.ndkproxy;

/**
 * Runs callbacks of the GD native library. Calls into the library are serialized on nativeLock (runtime
 * internals) and nativeLockApi (public API calls).
 */
public final class NativeExecutionHandler {

    public static final Object nativeLock = new Object();
    public static final Object nativeLockApi = new Object();

    /**
     * Runs the native task queued under callbackTaskId.
     */
    public static native void executeNDKFunction(long callbackTaskId);
}
