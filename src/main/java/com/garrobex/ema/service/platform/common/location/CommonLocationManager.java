/*
 * Puts the platform LocationManager behind the LocationProvider interface and asks
 * PermissionRequester for permissions before every location read or registration. Fine location is
 * always requested, coarse location only on Android S and later, and background location only when
 * the process lifecycle is not RESUMED. Continuous updates go to a PendingIntent from GPS and,
 * optionally, from the network provider. Single fixes block on a listener or consumer sized to the
 * number of enabled providers. On Q and earlier the request is requestSingleUpdate on the main
 * looper; on later versions it is getCurrentLocation with the main executor.
 */
package com.garrobex.ema.service.platform.common.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.UserManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.LifecycleObserver;

import app.config.LocationProvider;
import app.config.PermissionDeclinedException;
import app.config.PermissionRequester;
import app.location.BlockingLocationListener;
import app.location.BlockingLocationConsumer;

import java.util.concurrent.Executor;

import logging.ReportLogger;

/**
 * Common location implementation of Generic location provider
 */

public class CommonLocationManager implements LocationProvider, LifecycleObserver {

    /**
     * Main-thread executor taken from the context; getCurrentLocation delivers its callbacks here.
     */
    private final Executor executor;
    private final LocationManager locationManager;
    private final UserManager userManager;
    private final ReportLogger logger = ReportLogger.getInstance();
    private final PermissionRequester permissionChecker;

    public CommonLocationManager(Context context, PermissionRequester permissionChecker) {
        this.permissionChecker = permissionChecker;
        this.executor = ContextCompat.getMainExecutor(context);
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    private boolean isAppInForeground() {
        // Only RESUMED counts as foreground. A process that is merely STARTED, or lower, also
        // triggers the background permission request.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED;
    }

    private void requireBackgroundLocationPermission() throws PermissionDeclinedException {
        /*Background location permission is potentially required if the app is not in the foreground*/
        if (!isAppInForeground()) {
            // Declared to throw PermissionDeclinedException, which propagates out of every public
            // method that calls this helper.
            permissionChecker.requestPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdates(boolean enableNetworkLocation, long minTimeDeviceLocation, float minDistanceDeviceLocation, PendingIntent intent) throws PermissionDeclinedException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionChecker.requestPermission("android.permission.ACCESS_COARSE_LOCATION");
        }
        permissionChecker.requestPermission("android.permission.ACCESS_FINE_LOCATION");
        requireBackgroundLocationPermission();

        logger.log(ReportLogger.infoLevel, getClass(), "Registering a listener for regular deviceServices updates from GPS provider...");
        // GPS is always registered. Both providers share the same PendingIntent, so
        // removeLocationUpdates with that intent cancels both registrations.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeDeviceLocation, minDistanceDeviceLocation, intent);

        if (enableNetworkLocation) {
            logger.log(ReportLogger.infoLevel, getClass(), "Registering a listener for regular deviceServices updates from NETWORK provider...");
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeDeviceLocation, minDistanceDeviceLocation, intent);
        }
        logger.log(ReportLogger.debugLevel, getClass(), "Time interval: " + minTimeDeviceLocation + " ms; distance interval: " + minDistanceDeviceLocation + " m");
    }

    @Override
    public boolean isLocationEnabled() {
        // Returns true exactly when the current user carries the no_share_location restriction.
        // Provider switches are checked separately through isProviderEnabled.
        return userManager.hasUserRestriction("no_share_location");
    }

    @Override
    public void removeLocationUpdates(PendingIntent intent) {
        logger.log(ReportLogger.infoLevel, getClass(), "Unregistering listener for regular deviceServices updates...");
        locationManager.removeUpdates(intent);
    }

    @Override
    public boolean isProviderEnabled(String locationProvider) {
        return locationManager.isProviderEnabled(locationProvider);
    }

    @SuppressLint("MissingPermission")
    @Override
    public Location getLastKnownLocation(String provider) throws PermissionDeclinedException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionChecker.requestPermission("android.permission.ACCESS_COARSE_LOCATION");
        }
        permissionChecker.requestPermission("android.permission.ACCESS_FINE_LOCATION");
        requireBackgroundLocationPermission();

        // The platform returns null when the provider has no cached fix, and that null is passed
        // straight to the caller.
        return locationManager.getLastKnownLocation(provider);
    }

    /**
     * Get current location (single request)
     * @return Location
     */
    @SuppressLint("MissingPermission")
    @Override
    public Location getLocation(boolean enableGpsLocation, boolean enableNetworkLocation) throws PermissionDeclinedException {
        final Looper mainLooper = Looper.getMainLooper();
        // One request per enabled provider. For example, both flags true gives 2 and only GPS
        // gives 1. With both flags false the count is 0 and no provider is registered.
        final int requestCount = (enableGpsLocation ? 1 : 0) + (enableNetworkLocation ? 1 : 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionChecker.requestPermission("android.permission.ACCESS_COARSE_LOCATION");
        }
        permissionChecker.requestPermission("android.permission.ACCESS_FINE_LOCATION");
        requireBackgroundLocationPermission();

        // Q and earlier use the looper-based single update. Later releases use getCurrentLocation
        // instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            final BlockingLocationListener locationListener = new BlockingLocationListener(requestCount);
            if (enableGpsLocation) {
                logger.log(ReportLogger.infoLevel, getClass(), "Registering a listener for single deviceServices update from GPS provider...");
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, mainLooper);
            }
            if (enableNetworkLocation) {
                logger.log(ReportLogger.infoLevel, getClass(), "Registering a listener for single deviceServices update from NETWORK provider...");
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, mainLooper);
            }
            // Blocks until the listener yields a location. The removeUpdates call after it
            // detaches the listener from any provider that has not delivered yet.
            Location location = locationListener.getLocation();
            locationManager.removeUpdates(locationListener);
            return location;
        } else {
            final BlockingLocationConsumer locationListener = new BlockingLocationConsumer(requestCount);
            if (enableGpsLocation) {
                logger.log(ReportLogger.infoLevel, getClass(), "Registering a listener for single deviceServices update from GPS provider...");
                // The cancellation signal is null, so this request cannot be cancelled from here
                // once issued.
                locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, executor, locationListener);
            }
            if (enableNetworkLocation) {
                logger.log(ReportLogger.infoLevel, getClass(), "Registering a listener for single deviceServices update from NETWORK provider...");
                locationManager.getCurrentLocation(LocationManager.NETWORK_PROVIDER, null, executor, locationListener);
            }
            // getCurrentLocation is a one-shot request, so no removeUpdates call follows on this
            // path.
            return locationListener.getLocation();
        }
    }
}
