/*
 * Answers whether Google Play services are usable through GoogleApiAvailability.
 */
package com.garrobex.attestation.playServices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class GooglePlayServicesAvailability implements AttestationPlayServices {

    @Override
    public final boolean isPlayServicesAvailable(final Context context) {
        GoogleApiAvailability gApiAvailability = GoogleApiAvailability.getInstance();
        return gApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Returns the raw status code, so callers can tell the reasons for unavailability apart.
     */
    public static int getPlayServicesStatusCode(Context context) {
        GoogleApiAvailability gApiAvailability = GoogleApiAvailability.getInstance();
        return gApiAvailability.isGooglePlayServicesAvailable(context);

    }
}
