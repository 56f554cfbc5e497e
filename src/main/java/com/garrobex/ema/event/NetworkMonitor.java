/*
 * Tracks whether the default network is up and which transport it uses, from ConnectivityManager
 * callbacks. Until register has run and a callback has fired, isConnected returns false and
 * getTransport returns null. Both getters just read volatile fields that the callback thread
 * writes.
 */
package com.garrobex.ema.event;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkMonitor {
    private static volatile NetworkMonitor instance;
    private volatile boolean connected;
    private volatile String transport;

    /**
     * Double-checked locking: the volatile instance field lets the unsynchronized first check see
     * a fully built object.
     */
    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }

        return instance;
    }

    public void register(Context context) {
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each call registers another callback, and all of them write the same two fields.
        cManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                connected = true;
            }

            @Override
            public void onLost(Network network) {
                // Only connected changes here; transport keeps the last value set by
                // onCapabilitiesChanged.
                connected = false;
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                // The order sets priority. For example, a network reporting both WIFI and VPN is
                // recorded as WIFI, because WIFI is tested first. A network with none of the
                // listed transports sets null.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    transport = "CELLULAR";
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    transport = "WIFI";
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    transport = "BLUETOOTH";
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    transport = "ETHERNET";
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    transport = "VPN";
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                    transport = "WIFI_AWARE";
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                    transport = "LOWPAN";
                } else {
                    transport = null;
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public String getTransport() {
        return transport;
    }
}
