package com.solmetro.gd.ndkproxy.util;

/**
 * A network state monitor reports each change as a local broadcast with its own action, carrying
 * the GDNetworkStateMonitor.NetworkState value under GDNetworkStateMonitor.NETWORK_STATE_KEY.
 */
public interface INetworkStateMonitor {
    String getIntentActionForThisInstance();
}
