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
}
