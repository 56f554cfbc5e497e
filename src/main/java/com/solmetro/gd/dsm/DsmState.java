package com.solmetro.gd.dsm;

import android.content.Context;
import android.net.ConnectivityManager;

import com.solmetro.gt.context.GTBaseContext;

/**
 * Data saver mode (DSM) of the device: whether the user restricts background data for this app.
 */
public final class DsmState {

    private static final DsmState instance = new DsmState();

    private DsmState() {
    }

    public static DsmState getInstance() {
        return instance;
    }

    /**
     * True only while data saver restricts this app; an app the user allowed (whitelisted) or a
     * device with data saver off gives false.
     */
    public boolean isEnabled() {
        ConnectivityManager manager = (ConnectivityManager) GTBaseContext.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
