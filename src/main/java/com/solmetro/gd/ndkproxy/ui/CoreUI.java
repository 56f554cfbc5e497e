package com.solmetro.gd.ndkproxy.ui;

/**
 * Declarations only: requests to the native core, which owns the screens it shows over the
 * application.
 */
public final class CoreUI {

    /**
     * Asks the core to show the third-party keyboard block screen.
     */
    public static native void request3rdPartyKeyboardBlockUI();

    /**
     * Asks the core to close the third-party keyboard block screen, if shown.
     */
    public static native void close3rdPartyKeyboardBlockUI();
}
