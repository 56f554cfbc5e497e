/*
 * Builds an ordered list of labels for the kinds of network the device is connected through, and
 * adds a problem label when a connectivity check has failed. getConnectivityTypes reads the active
 * network first and then every other network. It passes each one to addTransportTypes, which adds
 * vpn when present plus at most one of wifi, mobile, ethernet or bluetooth to a shared
 * LinkedHashSet. The set drops repeated labels and keeps insertion order, so the active network's
 * labels come first.
 */
package com.solmetro.gd.network2;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.solmetro.gd.net.impl.DataConnectivityCheckResult;
import com.solmetro.gd.net.impl.DataConnectivityType;

import java.util.LinkedHashSet;

public final class ConnectivityTypes {

    private ConnectivityManager connectivityManager;

    public ConnectivityTypes(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /**
     * Adds the labels for one network to a set that is shared across calls, so a label already
     * present from another network is not added again.
     */
    @SuppressLint("MissingPermission")
    private void addTransportTypes(LinkedHashSet<String> connectivityTypes, Network network) {
        NetworkCapabilities activeNetworkCapabilities = connectivityManager.getNetworkCapabilities(network);
        if (activeNetworkCapabilities == null) {
            // if the network has been lost its capabilities value will be null.
            return;
        }

        // The VPN label is added independently of the transport chain below, so a VPN over Wi-Fi
        // yields both vpn and wifi.
        if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            connectivityTypes.add("vpn");
        }

        // Note we will also add wifi for vpn that runs over wifi.
        if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !(!activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && network.equals(connectivityManager.getActiveNetwork())
                        && connectivityManager.isActiveNetworkMetered())) {
            // Wi-Fi is labelled wifi unless it is the active non-VPN network and the active
            // network is metered; in that case control falls to the next branch instead.
            connectivityTypes.add("wifi");
        }else if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            // Reached for cellular, or for Wi-Fi excluded above, so an active metered Wi-Fi
            // network without VPN is reported as mobile.
            connectivityTypes.add("mobile");
        }else if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            connectivityTypes.add("ethernet");
        }else if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            connectivityTypes.add("bluetooth");
        }
    }

    @SuppressLint("MissingPermission")
    public final String[] getConnectivityTypes(DataConnectivityCheckResult dataConnectivityCheckResult) {
        // With no active network the result is just "none", and the other networks are not
        // examined.
        Network activeNetwork = connectivityManager.getActiveNetwork();
        LinkedHashSet<String> connectTypes = new LinkedHashSet<String>();

        String[] conTypes;
        if (activeNetwork == null) {
            conTypes = new String[]{"none"};
        } else {
            // first add the currently active connection type on first in the list
            Network[] allNetworks = connectivityManager.getAllNetworks();
            // Adding the active network first makes its labels lead the final array, because the
            // set keeps insertion order.
            addTransportTypes(connectTypes, activeNetwork);

            // Go through the list of every network in use
            for ( int i=0; i < allNetworks.length; ++i ) {
                Network network = allNetworks[i];
                if (network != activeNetwork) {
                    addTransportTypes(connectTypes, network);
                }
            }

            // The set can be empty when every network's capabilities came back null; "none" is
            // reported then as well.
            if (connectTypes.isEmpty()) {
                conTypes = new String[]{"none"};
            } else {
                // If we discovered something wrong with the network make sure we state that
                if (dataConnectivityCheckResult != null) {
                    String additionalConnectivityType = null;
                    DataConnectivityType checkResult = dataConnectivityCheckResult.getResult();

                    // Only these two check results add a label; any other result leaves the list
                    // as collected.
                    if (checkResult == DataConnectivityType.DC_CAPTIVE_PORTAL) {
                        additionalConnectivityType = "walled_garden";
                    } else if (checkResult == DataConnectivityType.DC_UNKNOWN) {
                        additionalConnectivityType = "unknown_outage";
                    }

                    if (additionalConnectivityType != null) {
                        connectTypes.add(additionalConnectivityType);
                    }
                }

                // convert the final set of connectivity types to an array of strings
                conTypes = connectTypes.toArray(new String[connectTypes.size()]);
            }
        }
        return conTypes;
    }
}
