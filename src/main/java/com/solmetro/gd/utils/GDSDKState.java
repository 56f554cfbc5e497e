package com.solmetro.gd.utils;

/**
 * State of the GD SDK in this process. Once the container is wiped, secure storage must no longer be used.
 */
public final class GDSDKState {

    private static final GDSDKState INSTANCE = new GDSDKState();

    /** Set when the container is wiped; nothing in this tree wipes it (the native GD runtime did). */
    private volatile boolean wiped;

    private GDSDKState() {
    }

    public static GDSDKState getInstance() {
        return INSTANCE;
    }

    public boolean isWiped() {
        return wiped;
    }
}
