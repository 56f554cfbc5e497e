package com.solmetro.gd.net.impl;

import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * The active network as the network state monitor last saw it. The push channel needs a network
 * that reaches the internet and that Android has validated.
 */
public class ActiveNetworkInfo {

    private final Network network;
    private final NetworkCapabilities capabilities;

    public ActiveNetworkInfo(Network network, NetworkCapabilities capabilities) {
        this.network = network;
        this.capabilities = capabilities;
    }

    public Network getNetwork() {
        return network;
    }

    public boolean isPushChannelAvailable() {
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * The walled garden outcome as Android's validation of the network saw it. Null without
     * capabilities, that is for information obtained without enhancedInfo.
     */
    public DataConnectivityCheckResult getWalledGardenCheckResult() {
        if (capabilities == null) {
            return null;
        }
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
            return new DataConnectivityCheckResult(DataConnectivityType.DC_CAPTIVE_PORTAL);
        }
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            return new DataConnectivityCheckResult(DataConnectivityType.DC_CONNECTED);
        }
        return new DataConnectivityCheckResult(DataConnectivityType.DC_UNKNOWN);
    }
}
