/*
 * Callback for changes in location permission and location-settings enabled state.
 */
package com.solmetro.gd.location;

public interface LocationListener2 {
    void onLocationPermissionUpdated(boolean allowed);

    void onLocationSettingsUpdated(boolean enabled);
}
