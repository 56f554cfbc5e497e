/*
 * Forwards location requests from the LocationProvider interface to a bound device-admin service,
 * asking for location permissions first where a call reads or tracks location. Each public method
 * gets the service from the binder at call time and calls one remote method. It then passes the
 * returned Bundle through checkResult, which turns a non-zero "PersonalResultCode" into a
 * LocationException. Methods that return a value read it from fixed Bundle keys, falling back to
 * false, null or an empty list when the bundle or key is missing. A RemoteException is always
 * rethrown as a LocationException that carries it as the cause.
 */
package location;

import app.util.BundleUtils;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.garrobex.ema.service.DeviceAdminServiceBinder;

import java.util.ArrayList;

import app.config.LocationProvider;
import app.config.PermissionDeclinedException;
import app.config.PermissionRequester;

/**
 * Implementation of {@link LocationProvider}.
 */
public final class ServiceLocationProvider implements LocationProvider {
    private final PermissionRequester permissionRequester;

    /**
     * Its getService() is called anew for every request rather than being held here.
     */
    private final DeviceAdminServiceBinder service;

    public ServiceLocationProvider(DeviceAdminServiceBinder service, PermissionRequester permissionRequester) {
        this.permissionRequester = permissionRequester;
        this.service = service;
    }

    /**
     * A null bundle, or one without the code key, passes. Only a present non-zero code fails; for
     * example, a code of 3 throws with a message ending in 3.
     */
    private void checkResult(Bundle result) {
        if (result != null && result.containsKey("PersonalResultCode")) {
            int resultCode = result.getInt("PersonalResultCode");
            if (resultCode != 0) {
                throw new LocationException("Fails to execute location request " + resultCode);
            }
        }
    }

    @Override
    public void requestLocationUpdates(boolean accuracy, long minTimeInterval, float minDistance, final PendingIntent intent)
            throws PermissionDeclinedException {
        try {
            // From Android 12 (S) onward, coarse location is requested before fine. If either
            // request throws PermissionDeclinedException, the remote call is never made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionRequester.requestPermission("android.permission.ACCESS_COARSE_LOCATION");
            }
            permissionRequester.requestPermission("android.permission.ACCESS_FINE_LOCATION");
            Bundle result = service.getService().computeScore(accuracy, minTimeInterval, minDistance);
            checkResult(result);
            if (result != null && result.getInt("PersonalResultCode") != 0) {
                throw new LocationException("Fails to start collect location history");
            }
        } catch (RemoteException e) {
            // The RemoteException is kept as the cause, while a PermissionDeclinedException is not
            // caught here and reaches the caller as declared.
            throw new LocationException("Fails to start collect location history", e);
        }
    }

    @Override
    public boolean isLocationEnabled() {
        try {
            Bundle result = service.getService().getInventory();
            checkResult(result);
            // True only when the bundle holds the shared.location.disallowed.status key set to
            // true; a null bundle or an absent key gives false.
            return result != null && result.containsKey("shared.location.disallowed.status") &&
                    result.getBoolean("shared.location.disallowed.status");
        } catch (RemoteException e) {
            throw new LocationException("Fails to get share location disallowed status", e);
        }
    }

    @Override
    public void removeLocationUpdates(PendingIntent pendingIntent) {
        try {
            // Only the result code of the returned bundle is checked; nothing else is read from
            // it.
            checkResult(service.getService().getLastReport());
        } catch (RemoteException e) {
            throw new LocationException("Fails to stop collect location history", e);
        }
    }

    /**
     * Returns the strings stored under location.list, or a new empty list when the bundle is null
     * or lacks that key; maxNum goes to the service unchanged.
     */
    public ArrayList<String> getLocationDataList(int maxNum) {
        try {
            Bundle result = service.getService().getLocations(maxNum);
            checkResult(result);
            return (result != null && result.containsKey("location.list")) ?
                    result.getStringArrayList("location.list") : new ArrayList<>();
        } catch (RemoteException e) {
            throw new LocationException("Fails to get location data list", e);
        }
    }

    @Override
    public boolean isProviderEnabled(String providerName) {
        try {
            Bundle result = service.getService().checkLocationProvider(providerName);
            checkResult(result);
            // Uses the same false fallback as isLocationEnabled, keyed on
            // location.provider.status.
            return result != null && result.containsKey("location.provider.status") &&
                    result.getBoolean("location.provider.status");
        } catch (RemoteException e) {
            throw new LocationException("Fails to get location provider enable status", e);
        }
    }

    public void deleteLocationDataList(ArrayList<String> locationUuIdList) {
        try {
            // A non-zero result code and a RemoteException are the only failures this call
            // reports.
            checkResult(service.getService().getAppStatuses(locationUuIdList));
        } catch (RemoteException e) {
            throw new LocationException("Fails to delete location data list", e);
        }
    }

    @Override
    public Location getLastKnownLocation(String providerName) throws PermissionDeclinedException {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionRequester.requestPermission("android.permission.ACCESS_COARSE_LOCATION");
            }
            permissionRequester.requestPermission("android.permission.ACCESS_FINE_LOCATION");
            Bundle result = service.getService().getCertificate(providerName);
            checkResult(result);
            // On Android 13 (TIRAMISU) and later, the typed getParcelable is used; earlier
            // releases go through BundleUtils with a cast to Location. Either way, a null bundle
            // or a missing location.value key yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return result != null && result.containsKey("location.value") ?
                        result.getParcelable("location.value", Location.class) : null;
            }
            return result != null && result.containsKey("location.value") ?
                    (Location) BundleUtils.getParcelable(result, "location.value") : null;
        } catch (RemoteException e) {
            throw new LocationException("Fails to get cached location", e);
        }
    }

    @Override
    public Location getLocation(boolean locationValidation, boolean accuracy) throws PermissionDeclinedException {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionRequester.requestPermission("android.permission.ACCESS_COARSE_LOCATION");
            }
            permissionRequester.requestPermission("android.permission.ACCESS_FINE_LOCATION");
            // locationValidation and accuracy are forwarded as given.
            Bundle result = service.getService().requestDeviceLocation(locationValidation, accuracy);
            checkResult(result);
            // Same version split and null fallback as in getLastKnownLocation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return result != null && result.containsKey("location.value") ?
                        result.getParcelable("location.value", Location.class) : null;
            }
            return result != null && result.containsKey("location.value") ?
                    (Location) BundleUtils.getParcelable(result, "location.value") : null;
        } catch (RemoteException e) {
            throw new LocationException("Fails to request device location", e);
        }
    }
}
