/*
 * Declares how location is read and how periodic location updates are started and stopped. Reads
 * and update requests may throw PermissionDeclinedException. Removal and the enabled checks
 * declare no exception.
 */
package app.config;

import android.app.PendingIntent;
import android.location.Location;

public interface LocationProvider {

    Location getLocation(boolean fresh, boolean lowFrequency) throws PermissionDeclinedException;

    boolean isLocationEnabled();

    void requestLocationUpdates(boolean gpsProvider, long timeInterval, float distanceInterval,
                                PendingIntent pendingIntent) throws PermissionDeclinedException;

    void removeLocationUpdates(PendingIntent pendingIntent);

    Location getLastKnownLocation(String locationProvider) throws PermissionDeclinedException;

    boolean isProviderEnabled(String locationProvider);
}
