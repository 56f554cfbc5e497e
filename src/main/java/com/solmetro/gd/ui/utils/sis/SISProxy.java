package com.solmetro.gd.ui.utils.sis;

import com.solmetro.gd.cis.ActivityStatusListener;
import com.solmetro.gd.cis.LocationInfoProvider;
import com.solmetro.gd.cis.SisLogger;
import com.solmetro.gd.cis.UiActionListener;

/**
 * Process-wide wiring of the SIS (security intelligence) screens: the listeners and providers
 * they use, set once at start by SdkBootstrap.
 */
public final class SISProxy {
    private static UiActionListener locationDialogListener;
    private static UiActionListener uxActionListener;
    private static LocationInfoProvider locationInfoProvider;
    private static ActivityStatusListener activityStatusListener;
    private static SisLogger logger;
    private static TouchListenersProvider touchListenersProvider;

    private SISProxy() {
    }

    public static void setLocationDialogListener(UiActionListener listener) {
        locationDialogListener = listener;
    }

    public static void setUXActionListener(UiActionListener listener) {
        uxActionListener = listener;
    }

    public static void setLocationInfoProvider(LocationInfoProvider provider) {
        locationInfoProvider = provider;
    }

    public static void setActivityStatusListener(ActivityStatusListener listener) {
        activityStatusListener = listener;
    }

    public static void setLogger(SisLogger sisLogger) {
        logger = sisLogger;
    }

    public static void setTouchListenersProvider(TouchListenersProvider provider) {
        touchListenersProvider = provider;
    }
}
