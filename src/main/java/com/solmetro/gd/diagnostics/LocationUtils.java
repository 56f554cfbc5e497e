package com.solmetro.gd.diagnostics;

import android.content.Context;
import android.location.LocationManager;

/**
 * Utility for interactions with device location settings.
 */
public final class LocationUtils {
    private static final String TAG = "DCLU";

    /**
     * Returns a boolean indicating if the device's LocationManager reports that location
     * services are enabled.
     *
     * @param context A reference Context object.
     * @return        A boolean indicating the positive or negative result; false if no
     *                LocationManager is available.
     */
    public static boolean isLocationEnabled(Context context) {
        // getSystemService can return null, so the null branch reports location as disabled
        // instead of failing.
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean result;

        if(locationManager == null) {
            result = false;
            // A Throwable created here lets the log entry show this call site's line number.
            DebugLog.logError(TAG, "Unable to instantiate LocationManager.", new Throwable());
        } else {
            // LocationManager.isLocationEnabled exists only from Android API level 28.
            result = locationManager.isLocationEnabled();
            DebugLog.logDebug(TAG, "Device Location Services Enabled: " + result, new Throwable());
        }

        return result;
    }

}
