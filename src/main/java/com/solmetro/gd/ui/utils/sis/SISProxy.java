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
    public static void setLocationDialogListener(UiActionListener listener) {
    }

    public static void setUXActionListener(UiActionListener listener) {
    }

    public static void setLocationInfoProvider(LocationInfoProvider provider) {
    }

    public static void setActivityStatusListener(ActivityStatusListener listener) {
    }

    public static void setLogger(SisLogger sisLogger) {
    }

    public static void setTouchListenersProvider(TouchListenersProvider provider) {
    }
}
