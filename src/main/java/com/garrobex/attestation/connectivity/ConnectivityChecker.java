/*
 * Decides whether a network request is worth attempting. It combines the system's active-network
 * state with the Google Play services availability status.
 */
package com.garrobex.attestation.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/* package */ final class ConnectivityChecker {
    /**
     * Checks for an active network connection and that Google Play services does not report a network error.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // A network that is still connecting counts as available; having no active network counts
        // as unavailable.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // Check SafetyNet/PI connection
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int googlePlayServicesStatus = availability.isGooglePlayServicesAvailable(context);
        // Only NETWORK_ERROR blocks here; any other Play services status, including missing or
        // disabled, still passes this check.
        boolean noPlayServicesNetworkError = googlePlayServicesStatus != ConnectionResult.NETWORK_ERROR;

        return isConnected && noPlayServicesNetworkError;
    }
}
