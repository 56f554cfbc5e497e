package com.solmetro.gt.icc;

import android.content.Context;

import com.solmetro.gt.ndkproxy.icc.IccManager;

/**
 * Gives the rest of the app the ICC controller, which is the IccManager once it has been created.
 */
public final class ICCControllerFactory {
    public static ICCController getICCController(Context context) {
        return IccManager.getInstance();
    }
}
