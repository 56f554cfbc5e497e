package com.solmetro.gd.ndkproxy.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.SparseArray;

import com.solmetro.gd.GDLocalBroadcastManager;
import com.solmetro.gd.ndkproxy.util.impl.NetworkStateMonitorSettings;
import com.solmetro.gd.net.impl.ActiveNetworkInfo;
import com.solmetro.gt.context.GTBaseContext;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the network state monitors of the GD runtime. Each monitor follows networks through
 * ConnectivityManager callbacks and reports every change as a local broadcast with an action of
 * its own.
 */
public final class GDNetworkStateMonitor {

    public static final String NETWORK_STATE_KEY = "com.garrobex.endpoint.core_services.utils.android.keys.NetworkStateBundleKey";

    private static final String ACTION_PREFIX = "com.solmetro.gd.ndkproxy.util.NETWORK_STATE_CHANGED.";
    private static final AtomicInteger instanceCounter = new AtomicInteger();

    public enum NetworkState {
        UNKNOWN(0),
        AVAILABLE(1),
        LOST(2),
        CAPABILITIES_CHANGED(3);

        private final int value;

        NetworkState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) GTBaseContext.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static IGDActiveNetworkStateMonitor createActiveNetworkStateMonitor(NetworkStateMonitorSettings settings) {
        ActiveMonitor monitor = new ActiveMonitor(settings);
        getConnectivityManager().registerDefaultNetworkCallback(monitor.callback);
        return monitor;
    }

    public static IGDSpecifiedNetworkStateMonitor createSpecifiedNetworkStateMonitor() {
        return new SpecifiedMonitor();
    }

    private static String newAction() {
        return ACTION_PREFIX + instanceCounter.incrementAndGet();
    }

    private static void report(String action, NetworkState state) {
        GDLocalBroadcastManager.getInstance().sendBroadcast(new Intent(action).putExtra(NETWORK_STATE_KEY, state.getValue()));
    }

    /**
     * Follows the default (active) network.
     */
    private static final class ActiveMonitor implements IGDActiveNetworkStateMonitor {
        private final String action = newAction();
        private NetworkStateMonitorSettings settings;
        private volatile Network activeNetwork;

        final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                activeNetwork = network;
                report(action, NetworkState.AVAILABLE);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                activeNetwork = network;
                report(action, NetworkState.CAPABILITIES_CHANGED);
            }

            @Override
            public void onLost(Network network) {
                activeNetwork = null;
                report(action, NetworkState.LOST);
            }
        };

        ActiveMonitor(NetworkStateMonitorSettings settings) {
            this.settings = settings;
        }

        @Override
        public String getIntentActionForThisInstance() {
            return action;
        }

        /**
         * Null while there is no active network. Enhanced information also holds the network's
         * capabilities, which the push channel check needs.
         */
        @SuppressLint("MissingPermission")
        @Override
        public ActiveNetworkInfo getActiveNetworkInfo(boolean enhancedInfo) {
            Network network = activeNetwork;
            if (network == null) {
                return null;
            }
            return new ActiveNetworkInfo(network, enhancedInfo ? getConnectivityManager().getNetworkCapabilities(network) : null);
        }

        @Override
        public NetworkStateMonitorSettings getSettings() {
            return settings;
        }

        @Override
        public void setSettings(NetworkStateMonitorSettings settings) {
            this.settings = settings;
        }
    }

    /**
     * Follows the networks that match a request or carry one of the given transports.
     */
    private static final class SpecifiedMonitor implements IGDSpecifiedNetworkStateMonitor {
        private final String action = newAction();
        private final SparseArray<Network> networks = new SparseArray<>();

        @Override
        public String getIntentActionForThisInstance() {
            return action;
        }

        @Override
        public void startListenTo(NetworkRequest networkRequest) {
            getConnectivityManager().registerNetworkCallback(networkRequest, new TransportCallback(-1));
        }

        @Override
        public void startListenToNetworkInterfaces(int[] transportTypes) {
            for (int transportType : transportTypes) {
                NetworkRequest request = new NetworkRequest.Builder().addTransportType(transportType).build();
                getConnectivityManager().registerNetworkCallback(request, new TransportCallback(transportType));
            }
        }

        /**
         * Null while no network of that transport is available.
         */
        @Override
        public synchronized Network getNetwork(int transportType) {
            return networks.get(transportType);
        }

        private final class TransportCallback extends ConnectivityManager.NetworkCallback {
            private final int transportType;

            TransportCallback(int transportType) {
                this.transportType = transportType;
            }

            @Override
            public void onAvailable(Network network) {
                synchronized (SpecifiedMonitor.this) {
                    networks.put(transportType, network);
                }
                report(action, NetworkState.AVAILABLE);
            }

            @Override
            public void onLost(Network network) {
                synchronized (SpecifiedMonitor.this) {
                    if (network.equals(networks.get(transportType))) {
                        networks.remove(transportType);
                    }
                }
                report(action, NetworkState.LOST);
            }
        }
    }
}
