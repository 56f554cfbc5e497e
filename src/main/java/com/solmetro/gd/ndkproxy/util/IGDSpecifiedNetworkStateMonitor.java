/*
 * Contract for a monitor of chosen networks. It can listen by network request or by transport
 * types, and can look up a network by transport type.
 */
package com.solmetro.gd.ndkproxy.util;

import android.net.Network;
import android.net.NetworkRequest;

public interface IGDSpecifiedNetworkStateMonitor extends INetworkStateMonitor
{
    void startListenTo( NetworkRequest networkRequest );

    void startListenToNetworkInterfaces( int[] transportTypes );

    Network getNetwork(int transportType);
}
