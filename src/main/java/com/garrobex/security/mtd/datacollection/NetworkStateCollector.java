/*
 * Tracks network connectivity and reports it as two event kinds. networkConnectivityChange is sent
 * only when the list of connectivity types differs from the last one sent, and networkDetails is
 * sent once per network map queued since the previous report. start sets up two network state
 * monitors whose broadcast actions drive refresh followed by report, plus a location mode receiver
 * that does the same. refresh records the current types and queues per-network details under the
 * instance lock, and report drains that queue. stop unregisters the receivers before the base
 * class disables the sensor.
 */
package com.garrobex.security.mtd.datacollection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.solmetro.gd.GDLocalBroadcastManager;
import com.solmetro.gd.ndkproxy.util.GDNetworkStateMonitor;
import com.solmetro.gd.ndkproxy.util.IGDActiveNetworkStateMonitor;
import com.solmetro.gd.ndkproxy.util.IGDSpecifiedNetworkStateMonitor;
import com.solmetro.gd.ndkproxy.util.impl.NetworkStateMonitorSettings;
import com.solmetro.gd.net.impl.DataConnectivityCheckResult;
import com.solmetro.gd.diagnostics.DebugLog;
import com.solmetro.gd.logging.TraceLog;
import com.solmetro.gd.network2.ConnectivityTypes;
import com.solmetro.gd.network2.NetworkInfoCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

final class NetworkStateCollector extends SensorBase
{
    private static NetworkStateCollector instance = null;
    /**
     * Registered with the local broadcast manager in start, for the actions of both monitors.
     */
    private NetworkStateCollector.NetworkChangeReceiver changeReceiver;
    private IGDActiveNetworkStateMonitor activeNetworkMonitor;
    private IGDSpecifiedNetworkStateMonitor specifiedNetworkMonitor;
    private String[] connectivityState;
    /**
     * The last array passed to the library, compared by content so an unchanged state is not sent
     * again.
     */
    private String[] lastSentConnectivity;
    /**
     * Queue of per-network detail maps, created on the first refresh that reaches it. Each refresh
     * adds to it and report empties it, so details from several refreshes can go out in one
     * report.
     */
    private ArrayList pendingNetworkDetails;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private ConnectivityTypes walledGardenChecker;
    private NetworkInfoCollector networkDetailsProvider;
    /**
     * Keeps the location receiver from being registered twice, or unregistered when it was never
     * registered.
     */
    private boolean locationReceiverRegistered;
    private BroadcastReceiver locationModeReceiver;

    protected NetworkStateCollector()
    {
        this.pendingNetworkDetails = null;
        this.connectivityManager = null;
        this.wifiManager = null;
        this.sensorType = SensorId.NETWORKING_SENSOR.getId();
        this.changeReceiver = new NetworkStateCollector.NetworkChangeReceiver();
        this.connectivityState = new String[0];
        this.locationReceiverRegistered = false;
        // Any location mode change triggers a refresh and report outside the monitor path.
        this.locationModeReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                NetworkStateCollector.this.refresh();
                NetworkStateCollector.this.report();
            }
        };
    }

    static NetworkStateCollector getInstance()
    {
        if(instance == null) {
            instance = new NetworkStateCollector();
        }

        return instance;
    }

    final class NetworkChangeReceiver extends BroadcastReceiver
    {
        private final String tag;

        NetworkChangeReceiver()
        {
            this.tag = NetworkChangeReceiver.class.getSimpleName();
        }

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // The Throwable only supplies a stack trace to the debug log; nothing is thrown.
            Throwable t = new Throwable();
            DebugLog.logDebug(this.tag, "", t);
            if(intent == null) {
                return;
            }

            NetworkStateCollector.handleNetworkIntent(NetworkStateCollector.this, intent);
        }
    }
    static void handleNetworkIntent(NetworkStateCollector collector, Intent intent)
    {
        // The state code is read only for the log line; -1 means the extra was missing.
        int stateCode = intent.getIntExtra("com.garrobex.endpoint.core_services.utils.android.keys.NetworkStateBundleKey", -1);
        Throwable t = new Throwable();
        DebugLog.logDebug("DCNS", intent.getAction() + ":" + stateCode, t);
        // Both monitors are dereferenced, so this relies on start having run first; intents with
        // other actions are logged and dropped.
        if(collector.activeNetworkMonitor.getIntentActionForThisInstance().equals(intent.getAction()) || collector.specifiedNetworkMonitor.getIntentActionForThisInstance().equals(intent.getAction())) {
            collector.refresh();
            collector.report();
        }
    }

    @Override
    public final void stop(Context context)
    {
        TraceLog.log("DCNS", "");
        // Receivers are removed only while enabled, matching start, which enables the sensor after
        // registering them.
        if(this.enabled) {
            GDLocalBroadcastManager.getInstance().unregisterReceiver(this.changeReceiver);
            if(this.locationReceiverRegistered) {
                context.unregisterReceiver(this.locationModeReceiver);
                this.locationReceiverRegistered = false;
            }
        }

        super.stop(context);
    }

    @Override
    public final void start(Context context)
    {
        // Asks the active monitor to run a walled garden check on network changes; refresh later
        // reads that result from the monitor's network info.
        NetworkStateMonitorSettings settings = new NetworkStateMonitorSettings();
        settings.executeWalledGardenCheckWhenNetworkChanged = true;
        // Monitors and helpers are created once and reused by later start calls.
        if(this.activeNetworkMonitor == null) {
            this.activeNetworkMonitor = GDNetworkStateMonitor.createActiveNetworkStateMonitor(settings);
        }

        int[] interfacesToWatch = new int[]{0, 1, 3, 4, 2};
        if(this.specifiedNetworkMonitor == null) {
            this.specifiedNetworkMonitor = GDNetworkStateMonitor.createSpecifiedNetworkStateMonitor();
        }

        // Listening is started again on each start for the fixed list of interface kinds.
        this.specifiedNetworkMonitor.startListenToNetworkInterfaces(interfacesToWatch);
        IntentFilter intentFilter = new IntentFilter();
        boolean anythingToListenFor = false;
        // An empty action adds nothing to the filter; the receiver is registered only when at
        // least one action exists.
        if(this.activeNetworkMonitor.getIntentActionForThisInstance().length() > 0) {
            intentFilter.addAction(this.activeNetworkMonitor.getIntentActionForThisInstance());
            anythingToListenFor = true;
        }

        if(this.specifiedNetworkMonitor.getIntentActionForThisInstance().length() > 0) {
            intentFilter.addAction(this.specifiedNetworkMonitor.getIntentActionForThisInstance());
            anythingToListenFor = true;
        }

        if(anythingToListenFor) {
            GDLocalBroadcastManager.getInstance().registerReceiver(this.changeReceiver, intentFilter);
        }

        // These names are the Context service constants for connectivity, Wi-Fi and telephony;
        // Wi-Fi and telephony come from the application context.
        this.connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        this.wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
        TelephonyManager telephonyManager = (TelephonyManager)context.getApplicationContext().getSystemService("phone");
        if(this.walledGardenChecker == null) {
            this.walledGardenChecker = new ConnectivityTypes(this.connectivityManager);
        }

        if(this.networkDetailsProvider == null) {
            this.networkDetailsProvider = new NetworkInfoCollector(context, this.connectivityManager, telephonyManager, this.wifiManager);
        }

        if(!this.locationReceiverRegistered) {
            context.registerReceiver(this.locationModeReceiver, new IntentFilter("android.location.MODE_CHANGED"));
            this.locationReceiverRegistered = true;
        }

        // The base start enables the sensor last, so refresh calls from broadcasts that arrive
        // during setup do nothing until then.
        super.start(context);
    }

    @Override
    public final void refresh()
    {
        if(this.enabled) {
            // Sets collectionTime directly instead of calling the base refresh, with the same
            // effect on that field.
            this.collectionTime = System.currentTimeMillis();
            TraceLog.log("DCNS", "");
            synchronized(this) {
                DebugLog.logDebug("DCNS", "", new Throwable());
                // Until start has looked up the service there is nothing to read, so the previous
                // state is left as it was.
                if(this.connectivityManager == null) {
                    DebugLog.logDebug("DCNS", "", new Throwable());
                } else {
                    Network[] allNetworks = this.connectivityManager.getAllNetworks();
                    DataConnectivityCheckResult walledGarden = null;
                    // The walled garden result is fetched only when an active network exists;
                    // otherwise null is passed to getConnectivityTypes.
                    if(this.connectivityManager.getActiveNetwork() != null) {
                        walledGarden = this.activeNetworkMonitor.getActiveNetworkInfo(false).getWalledGardenCheckResult();
                    }

                    if(this.walledGardenChecker != null) {
                        this.connectivityState = this.walledGardenChecker.getConnectivityTypes(walledGarden);
                    } else {
                        // Without the checker, the state is forced to the single value none.
                        this.connectivityState = new String[1];
                        this.connectivityState[0] = "none";
                    }

                    if(this.pendingNetworkDetails == null) {
                        this.pendingNetworkDetails = new ArrayList();
                    }

                    // Network details are only collected while some connectivity is present.
                    if(this.connectivityState.length != 1 || !this.connectivityState[0].equals("none")) {
                        // Example: if getAllNetworks returns two networks and one yields an empty
                        // map, only one entry is queued.
                        for(Network network : allNetworks) {
                            HashMap info = this.networkDetailsProvider.collectNetworkInfo(network);
                            if(!info.isEmpty()) {
                                this.pendingNetworkDetails.add(info);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Priority is fixed at zero, the same as the base class default.
     */
    @Override
    public final float getPriority() { return 0.0F; }

    @Override
    public final void report()
    {
        TraceLog.log("DCNS", "");
        synchronized(this) {
            // A disabled sensor neither sends nor clears the queue.
            if(!this.enabled) {
                return;
            }

            // An array equal element by element to the last one sent is skipped. The first
            // non-empty state is always sent because lastSentConnectivity starts null, and
            // lastSentTime is not touched here.
            if(this.connectivityState != null && this.connectivityState.length > 0 && (this.lastSentConnectivity == null || !Arrays.equals(this.lastSentConnectivity, this.connectivityState))) {
                this.lastSentConnectivity = this.connectivityState;
                SensorBase.commonLib.commonLibInjectData(this.collectionTime, "networkConnectivityChange", this.connectivityState);
            }

            if(this.pendingNetworkDetails != null && !this.pendingNetworkDetails.isEmpty()) {
                Iterator detailsIterator = this.pendingNetworkDetails.iterator();

                while(detailsIterator.hasNext()) {
                    HashMap details = (HashMap)detailsIterator.next();
                    if(!details.isEmpty()) {
                        // Each network's details go out as a separate event, all stamped with the
                        // latest collection time.
                        SensorBase.commonLib.commonLibInjectData(this.collectionTime, "networkDetails", details);
                    }
                }

                // Cleared after sending so each queued map is reported once.
                this.pendingNetworkDetails.clear();
            }

        }
    }
}
