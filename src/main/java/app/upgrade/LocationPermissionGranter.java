package app.upgrade;

import android.Manifest;

import app.config.PermissionDeclinedException;

import com.garrobex.ema.service.platform.PlatformManager;

import logging.ReportLogger;

/**
 * Grants the client the location permission through the platform's permission requester: a
 * self-grant where the client owns the device or profile, otherwise a request to the user. A
 * decline is only logged, as location is not needed to finish enrollment.
 */
public final class LocationPermissionGranter {

    public static void grant(PlatformManager platformManager) {
        try {
            platformManager.getPermissionRequester().requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        } catch (PermissionDeclinedException e) {
            ReportLogger.getInstance().log(ReportLogger.infoLevel, LocationPermissionGranter.class,
                    "Location permission not granted: " + e.getPermission());
        }
    }
}
