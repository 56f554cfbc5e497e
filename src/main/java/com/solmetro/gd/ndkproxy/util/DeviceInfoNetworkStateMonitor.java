/*
 * Tracks the device's current network transport name and whether a Wi-Fi network is up. The
 * constructor builds an active-network monitor and a Wi-Fi-only specified-network monitor, then
 * registers broadcast receivers filtered on each monitor's own intent action. Each receiver reads
 * the state integer from the intent extra and updates one field: the specified-network receiver
 * sets or clears the Wi-Fi flag, and the active-network receiver clears or recomputes the
 * transport name. The getters only read those fields, so they return "" and false until a matching
 * broadcast has arrived.
 */
package com.solmetro.gd.ndkproxy.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.solmetro.gd.GDLocalBroadcastManager;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.util.impl.NetworkStateMonitorSettings;
import com.solmetro.gd.net.impl.ActiveNetworkInfo;
import com.solmetro.gt.ndkproxy.util.GTUtils;

class DeviceInfoNetworkStateMonitor{

    private final IGDActiveNetworkStateMonitor activeNetworkStateMonitor;
    private final IGDSpecifiedNetworkStateMonitor specifiedNetworkStateMonitor;

    /**
     * Set to one of the transport-name constants below, or back to "" when the active network is
     * lost, has no info, has no capabilities, or matches none of the checked transports.
     */
    private String connectionType = "";
    /**
     * Changed only by AVAILABLE and LOST states from the Wi-Fi monitor; any other state leaves the
     * last value in place.
     */
    private boolean isWiFIConnected = false;

    /**
     * Names reported by getConnectionType, one for each transport the active-network receiver
     * checks.
     */
    private static final String TRANSPORT_NAME_BLUETOOTH = "BLUETOOTH";
    private static final String TRANSPORT_NAME_CELLULAR = "CELLULAR";
    private static final String TRANSPORT_NAME_ETHERNET = "ETHERNET";
    private static final String TRANSPORT_NAME_LOWPAN = "LOWPAN";
    private static final String TRANSPORT_NAME_VPN = "VPN";
    private static final String TRANSPORT_NAME_WIFI = "WIFI";
    private static final String TRANSPORT_NAME_WIFI_AWARE = "WIFI_AWARE";

    public String getConnectionType() {
        return connectionType;
    }

    public boolean isWiFiConnected() {
        return isWiFIConnected;
    }

    @SuppressLint("MissingPermission")
    DeviceInfoNetworkStateMonitor(){
        GDLog.DBGPRINTF(16, "DINSM:C"); //$NON-NLS-1$
        NetworkStateMonitorSettings settings = new NetworkStateMonitorSettings();
        // The settings are passed into the factory call, so the walled-garden-on-change option has
        // to be switched off before the monitor is created.
        settings.executeWalledGardenCheckWhenNetworkChanged = false;
        activeNetworkStateMonitor = GDNetworkStateMonitor.createActiveNetworkStateMonitor(settings);
        specifiedNetworkStateMonitor = GDNetworkStateMonitor.createSpecifiedNetworkStateMonitor();
        // Only the Wi-Fi transport is requested, so SpecifiedNetworkChangeReceiver only reflects
        // Wi-Fi availability.
        specifiedNetworkStateMonitor.startListenToNetworkInterfaces(new int[]{NetworkCapabilities.TRANSPORT_WIFI});
        // Filtering on the action string each monitor reports for this instance ties each receiver
        // to exactly one monitor.
        GDLocalBroadcastManager.getInstance().registerReceiver(new SpecifiedNetworkChangeReceiver(),
                new IntentFilter(specifiedNetworkStateMonitor.getIntentActionForThisInstance()));
        GDLocalBroadcastManager.getInstance().registerReceiver(new ActiveNetworkChangeReceiver(),
                new IntentFilter(activeNetworkStateMonitor.getIntentActionForThisInstance()));

        // A second pair of receiver objects is registered through GTUtils. Each update just
        // assigns a value derived from the intent, so a broadcast handled by both receivers leaves
        // the same result.
        GTUtils.registerReceiver(new SpecifiedNetworkChangeReceiver(),
                new IntentFilter(specifiedNetworkStateMonitor.getIntentActionForThisInstance()),
                4);

        GTUtils.registerReceiver(new ActiveNetworkChangeReceiver(),
                new IntentFilter(activeNetworkStateMonitor.getIntentActionForThisInstance()),
                4);
    }

    private final class SpecifiedNetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            // A missing extra falls back to UNKNOWN, which matches neither branch, so the flag is
            // left unchanged.
            int current = intent.getIntExtra("com.garrobex.endpoint.core_services.utils.android.keys.NetworkStateBundleKey", GDNetworkStateMonitor.NetworkState.UNKNOWN.getValue());
            GDLog.DBGPRINTF(14, "DINSM:SNCR " +  current); //$NON-NLS-1$
            if (current == GDNetworkStateMonitor.NetworkState.AVAILABLE.getValue()) {
                isWiFIConnected = true;
            }
            if (current == GDNetworkStateMonitor.NetworkState.LOST.getValue()) {
                isWiFIConnected = false;
            }
        }
    }

    /**
     * Only LOST and CAPABILITIES_CHANGED change the transport name; other states, such as
     * AVAILABLE, keep the previous value until capabilities are reported.
     */
    private final class ActiveNetworkChangeReceiver extends BroadcastReceiver {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            int current = intent.getIntExtra("com.garrobex.endpoint.core_services.utils.android.keys.NetworkStateBundleKey", GDNetworkStateMonitor.NetworkState.UNKNOWN.getValue());
            GDLog.DBGPRINTF(14, "DINSM:ANCR " +  current); //$NON-NLS-1$

            if (current == GDNetworkStateMonitor.NetworkState.LOST.getValue()) {
                connectionType = ""; //$NON-NLS-1$
            }

            if (current == GDNetworkStateMonitor.NetworkState.CAPABILITIES_CHANGED.getValue()){
                // A null result means no active network info is available, so the name is cleared
                // and the transport checks are skipped.
                ActiveNetworkInfo ani = activeNetworkStateMonitor.getActiveNetworkInfo(true);
                GDLog.DBGPRINTF(16, "DINSM:ANCR ani " + ( ani  == null )  ); //$NON-NLS-1$
                if( ani == null ) {
                    connectionType = "";  //$NON-NLS-1$
                    return;
                }

                ConnectivityManager cm = GDNetworkStateMonitor.getConnectivityManager();
                // Null capabilities fall through to the final assignment and clear the name.
                NetworkCapabilities nc = cm.getNetworkCapabilities(ani.getNetwork());

                if (nc != null) {
                    // The order of these checks sets priority when a network carries more than one
                    // transport. For example, a VPN running over Wi-Fi matches TRANSPORT_WIFI
                    // first and is reported as WIFI, never VPN.
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        connectionType = TRANSPORT_NAME_CELLULAR;
                        return;
                    }
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        connectionType = TRANSPORT_NAME_WIFI;
                        return;
                    }
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                        connectionType = TRANSPORT_NAME_BLUETOOTH;
                        return;
                    }
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        connectionType = TRANSPORT_NAME_ETHERNET;
                        return;
                    }
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        connectionType = TRANSPORT_NAME_VPN;
                        return;
                    }
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                        connectionType = TRANSPORT_NAME_WIFI_AWARE;
                        return;
                    }
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                        connectionType = TRANSPORT_NAME_LOWPAN;
                        return;
                    }
                }
                // Reached when capabilities are null or none of the seven transports match.
                connectionType = ""; //$NON-NLS-1$
            }
        }
    }
}
