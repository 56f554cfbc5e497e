/*
 * Reports whether location services are enabled for the given context by delegating to
 * LocationUtils, and logs an error when they are off.
 */
package com.solmetro.gd.network2;

import android.content.Context;

import com.solmetro.gd.diagnostics.DebugLog;
import com.solmetro.gd.diagnostics.LocationUtils;

public final class LocationServicesKt {
    public static boolean isLocationServicesEnabled(Context context) {
        boolean result;
        DebugLog.logDebug("DCRC", "CL", new Throwable());
        result = LocationUtils.isLocationEnabled(context);
        if(!result) {
            DebugLog.logError("DCRC", "Location services disabled", new Throwable());
        }
        return result;
    }
}
