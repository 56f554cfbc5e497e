/*
 * Keeps one shared instance that receives container state broadcasts and push channel events, and
 * runs their handlers one after another on a single-thread scheduled executor. Answers for the Geo
 * Location and Analytics entitlement versions set two flags, save them in pre-unlock storage and
 * lead to fetchServerDetails. That method reads the service providers to set the server addresses,
 * and then marks the server details as received. The checks canSendWanIpRequest,
 * canSendSdeRequest, canSendSraRequest and canResetThreat combine those flags with authorization,
 * network state and config state. The id getters load the application config lazily, and
 * connectPushChannel retries while the push channel is unreachable and guards the token request
 * with a 60-second timeout.
 */
package com.solmetro.gd.analytics2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.garrobex.bis.core.SIS.BISPreUnlockStorage.BISPreUnlockStorageManager;
import com.solmetro.gd.GDAndroidAPI;
import com.solmetro.gd.GDAppResultCode;
import com.solmetro.gd.GDAppServer;
import com.solmetro.gd.GDEntitlementVersionsRequestCallback;
import com.solmetro.gd.GDServiceProvider;
import com.solmetro.gd.GDServiceType;
import com.solmetro.gd.GDVersion;
import com.solmetro.gd.bis.BisService;
import com.solmetro.gd.config.BisConfig;
import com.garrobex.ema.event.NetworkMonitor;
import com.solmetro.gd.containerstate.ContainerState;
import com.solmetro.gd.tracking.AppInfo2;
import com.solmetro.gd.tracking.Listener;
import com.solmetro.gd.tracking.ServiceRegistry;
import com.solmetro.gd.error.GDNotAuthorizedError;
import com.solmetro.gd.gnp.ListenerHolder;
import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.logging.TraceLog;
import com.solmetro.gd.support.FeatureProbe;
import com.solmetro.gd.support.GdUtils;
import com.solmetro.gd.support.WipeHandler;
import com.solmetro.gd.net.GDConnectivityManager;
import com.solmetro.gd.push.PushChannel;
import com.solmetro.gd.network.ServerRegistry;
import com.solmetro.gd.sde.SdeManager;
import com.solmetro.gd.runnables.ActivityTracker;
import com.solmetro.gd.utility.DynamicsSharedUserID;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages all the queries related to GD application configurations, states
 * and entitlements.
 */
public final class AnalyticsManager extends BroadcastReceiver implements Listener {

    /**
     * Created eagerly and shared; the constructor is private, so every static helper below
     * receives this same object as its instance argument.
     */
    private static final AnalyticsManager instance = new AnalyticsManager();
    /**
     * A class object, not a string, is passed as the tag to every AnalyticsLogger and TraceLog
     * call here.
     */
    final Class logTag = AnalyticsManager.class;
    /**
     * Becomes true the first time loadApplicationConfig sees a non-empty config and is never reset
     * here; canResetThreat refuses until it is true.
     */
    private boolean configLoaded = false;
    /**
     * Both entitlement flags start as true and keep that value until restoreEntitlementStatus or
     * an entitlement answer overwrites them; isAnalyticsEnabled ORs the two.
     */
    private boolean geoLocationEnabled = true;
    private boolean analyticsEnabled = true;
    /**
     * The cached ids are filled by loadApplicationConfig, apart from dynamicsUserId; their getters
     * reload the config while a value is null or blank.
     */
    private String enterpriseId = null;
    private String containerId = null;
    private String ecoId = null;
    private String userGuid = null;
    private String tenantId = null;
    private String deviceId = null;
    private String dynamicsUserId = null;
    /**
     * Only a change from false to true matters: loadApplicationConfig then requests the WAN IP,
     * notifies SdeManager and calls onEidReady.
     */
    private boolean eidActivated = false;
    /**
     * Set to TRUE by the first successful Geo Location answer and never cleared here; isBisReady
     * needs it, so BIS stays unready until that answer comes.
     */
    private Boolean bisEntitled = Boolean.FALSE;
    /**
     * Tells the Analytics callback whether this is its first successful answer; the Geo Location
     * callback also sets it when it forces Analytics on.
     */
    private Boolean entitlementHandled = Boolean.FALSE;
    /**
     * Cached result of the first AUTHORIZED broadcast or of markAuthorized; onAuthorized uses it
     * to tell a first unlock from a later authorization.
     */
    private boolean authorized;
    /**
     * serverSet follows the last priority-1 server entry read; serverDetailsReceived becomes true
     * after any run of fetchServerDetails, even one that found no providers.
     */
    private boolean serverSet = false;
    private boolean serverDetailsReceived = false;
    /**
     * Prevents registering pushReceiver twice; cleared by unregisterPushReceiver and
     * onPushChannelTimeout.
     */
    private boolean receiverRegistered;
    /**
     * Set when a LOCKED broadcast gives the GDErrorBlocked reason, and read and cleared at the
     * start of onAuthorized.
     */
    private boolean unblockPending = false;
    /**
     * Null until the first push event, the token after an Open event, and the empty string after
     * Close, Error or closePushChannel.
     */
    String pushToken;
    /**
     * Only setResponder assigns it, with a BisService.ServiceCallback, which is why
     * loadApplicationConfig can cast it back for onEidReady.
     */
    private Callback callback;
    /**
     * Holds the listener given to connectPushChannel; the push handlers cast it to ListenerHolder
     * before reporting a token or an error code.
     */
    private Marker pushListener;
    private boolean includeContainer = false;
    private PushChannel pushChannel;
    private NetworkMonitor networkMonitor;
    private ListenerHolder listenerHolder = new ListenerHolder();
    /**
     * A single thread means broadcast, push and entitlement handlers never run at the same time,
     * so the plain fields need no locking between them.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Scheduled 60000 ms after each connect; the Open and Error handlers try to cancel it.
     */
    private ScheduledFuture tokenTimeoutTask;
    /**
     * True from connect until the push channel reports Open or Error.
     */
    boolean connecting;

    //Gd Common Interfaces.
    private final GDAndroidAPI androidApi = GdInterfaces.getAndroidApi();
    /**
     * These come from GdInterfaces when the singleton is built, so they are fixed for the life of
     * the process.
     */
    private final DynamicsSharedUserID dynamicsSharedUser = GdInterfaces.getDynamicsSharedUserId();
    private final ContainerState containerState = GdInterfaces.getContainerState();

    /**
     * Receives the Analytics entitlement versions; a failure code keeps the current flags, while
     * success moves all state work onto the executor.
     */
    private final GDEntitlementVersionsRequestCallback analyticsEntitlementCallback = new GDEntitlementVersionsRequestCallback() {
        /**
         * Called when the versions of the Analytics entitlement are received; a code of 0 means success.
         *
         * @param requestId The unique Request ID
         * @param code      The error code of the request.
         * @param versions  The versions of the entitlement.
         */
        @Override
        public void onReceivedEntitlementVersions(final int requestId, final int code, final List<GDVersion> versions) {
            AnalyticsLogger.logVerbose(logTag, "Callback for Analytics Entitlement Received.");
            if (code == 0) {
                ensureExecutorAlive(AnalyticsManager.this);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        BISPreUnlockStorageManager preUnlockManager = ServiceRegistry.getPreUnlockStorage();
                        // Reads the value stored by the previous answer before this answer
                        // overwrites it; the toggle branch compares against it.
                        boolean oldAnalyticsEntitlementState = preUnlockManager.getBoolean("AnalyticsEntitlementStatus");
                        /*
                         * If the entitlement present, i.e., non-empty list, then it says GD Analytics entitlement is enabled.
                         */
                        analyticsEnabled = (versions.isEmpty() != true);
                        AnalyticsLogger.logDetail(logTag, "Received Analytics Entitlement - isAnalyticsEntitlementEnabled: " + analyticsEnabled);
                        AnalyticsLogger.logVerbose(logTag, String.format("Analytics Entitlement Status : %s.", isAnalyticsEnabled()));

                        // On the first successful answer the combined value analyticsEnabled ||
                        // geoLocationEnabled is passed to putBoolean. When Analytics is on,
                        // fetchServerDetails(true) notifies the callback itself, so the early
                        // return avoids a second canSendWanIpRequest.
                        if (entitlementHandled != true) {
                            entitlementHandled = Boolean.TRUE;
                            boolean bisEnabled = analyticsEnabled || geoLocationEnabled;
                            preUnlockManager.putBoolean("AnalyticsEntitlementStatus", bisEnabled);
                            if (analyticsEnabled) {
                                fetchServerDetails(true);
                                return;
                            } else if (callback == null) {
                                return;
                            }
                        } else {
                            // Both sides are OR values, so while Geo Location stays on, a change
                            // in Analytics alone compares true against true and returns here.
                            if (oldAnalyticsEntitlementState == isAnalyticsEnabled()) {
                                AnalyticsLogger.logVerbose(logTag, "No change in Analytics Entitlement status.");
                                return;
                            }
                            AnalyticsLogger.logDetail(logTag, "Analytics Entitlement status toggled.");
                            boolean bisEnabled = analyticsEnabled || geoLocationEnabled;
                            preUnlockManager.putBoolean("AnalyticsEntitlementStatus", bisEnabled);
                            if (analyticsEnabled) {
                                fetchServerDetails(true);
                                return;
                            } else if (callback == null) {
                                return;
                            }
                        }
                        // Reached only when Analytics ended up disabled and a callback is set; the
                        // enabled cases leave fetchServerDetails to notify it.
                        callback.canSendWanIpRequest();
                    }
                });
            } else {
                AnalyticsLogger.logError("Analytics Entitlements failed to complete, preserving Analytics Entitlement status: " + analyticsEnabled, logTag);
            }
        }
    };

    /**
     * Receives the Geo Location entitlement versions; this answer decides whether the Analytics
     * entitlement must still be asked for.
     */
    private GDEntitlementVersionsRequestCallback geoLocationEntitlementCallback = new GDEntitlementVersionsRequestCallback() {

        @Override
        public void onReceivedEntitlementVersions(int requestId, final int code, final List<GDVersion> versions) {
            AnalyticsLogger.logVerbose(logTag, "Callback for Geo Location Entitlement Received.");
            if (code == 0) {
                ensureExecutorAlive(AnalyticsManager.this);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The previous value is taken from memory here, unlike the Analytics
                        // callback, which reads it back from pre-unlock storage.
                        boolean oldGeoLocationEntitlementState = geoLocationEnabled;
                        geoLocationEnabled = (versions.isEmpty() != true);
                        AnalyticsLogger.logDetail(logTag, "Received Geo Location Entitlement - isGeoLocationEntitlementEnabled: " + geoLocationEnabled);
                        AnalyticsLogger.logVerbose(logTag, String.format("Analytics Entitlement Status : %s.", isAnalyticsEnabled()));

                        BISPreUnlockStorageManager preUnlockManager = ServiceRegistry.getPreUnlockStorage();
                        // The first successful answer takes this branch and is what makes
                        // isBisReady possible from then on.
                        if (bisEntitled != true) {
                            bisEntitled = Boolean.TRUE;
                            // Upgrade the key store once if it has not been upgraded yet.
                            FeatureProbe keyStore = ServiceRegistry.getKeyValueStore();
                            if (!keyStore.isSupported("keyStoreUpgradeStatusKey")) {
                                keyStore.save();
                            }
                            // Geo Location on forces Analytics on and marks it handled, so a later
                            // Analytics answer takes the toggle branch rather than the first-time
                            // branch.
                            if (geoLocationEnabled) {
                                preUnlockManager.putBoolean("BISEntitlementStatus", true);
                                preUnlockManager.putBoolean("AnalyticsEntitlementStatus", true);
                                analyticsEnabled = true;
                                entitlementHandled = Boolean.TRUE;
                                fetchServerDetails(true);
                            } else {
                                // With Geo Location off, whether Analytics is on is left to the
                                // separate Analytics entitlement request and its callback.
                                preUnlockManager.putBoolean("BISEntitlementStatus", false);
                                fetchAnalyticsEntitlement(AnalyticsManager.this);
                            }
                            if (callback == null) {
                                return;
                            }
                        } else {
                            // Even with no change, a disabled Geo Location still asks for the
                            // Analytics entitlement again, so each entitlement update also
                            // refreshes Analytics.
                            if (oldGeoLocationEntitlementState == geoLocationEnabled) {
                                AnalyticsLogger.logVerbose(logTag, "No change in Geo Location Entitlement status.");
                                if (geoLocationEnabled != true) {
                                    fetchAnalyticsEntitlement(AnalyticsManager.this);
                                }
                                return;
                            }
                            AnalyticsLogger.logDetail(logTag, "Geo Location Entitlement status toggled.");
                            if (geoLocationEnabled) {
                                preUnlockManager.putBoolean("BISEntitlementStatus", true);
                                preUnlockManager.putBoolean("AnalyticsEntitlementStatus", true);
                                analyticsEnabled = true;
                                entitlementHandled = Boolean.TRUE;
                                fetchServerDetails(true);
                            } else {
                                preUnlockManager.putBoolean("BISEntitlementStatus", false);
                                fetchAnalyticsEntitlement(AnalyticsManager.this);
                            }
                            if (callback == null) {
                                return;
                            }
                        }
                        // Reached after a first answer or a toggle whenever a callback is set,
                        // whichever way Geo Location went.
                        callback.canSendSraRequest();
                    }
                });
            } else {
                // On failure the previous geoLocationEnabled value, whether restored or earlier
                // received, stays in force.
                AnalyticsLogger.logError("Geo Location Entitlement failed to complete, preserving Geo Location Entitlement status: " + geoLocationEnabled, logTag);
            }
        }
    };

    /**
     * Decodes push channel intents on the executor; Open and Error end a connection attempt, so
     * only they unregister this receiver, and missing codes default to 0.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ensureExecutorAlive(AnalyticsManager.this);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    switch (PushChannel.getEventType(intent)) {
                        case Open:
                            unregisterPushReceiver(AnalyticsManager.this);
                            onPushChannelOpened(AnalyticsManager.this, PushChannel.getToken(intent));
                            break;
                        case Error:
                            unregisterPushReceiver(AnalyticsManager.this);
                            onPushChannelError(AnalyticsManager.this, PushChannel.getErrorCode(intent, 0));
                            break;
                        case PingFail:
                            onPingFailed(AnalyticsManager.this, PushChannel.getPingFailCode(intent, 0));
                            break;
                        case Close:
                            onPushChannelClosed(AnalyticsManager.this, PushChannel.getToken(intent));
                            break;
                        case Message:
                            onPushMessage(AnalyticsManager.this, PushChannel.getMessage(intent));
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };

    /**
     * Clears receiverRegistered so the next connectPushChannel registers the receiver again.
     */
    static void unregisterPushReceiver(AnalyticsManager instance) {
        instance.androidApi.unregisterReceiver(instance.pushReceiver);
        AnalyticsLogger.logVerbose(instance.logTag, "Unregistered push channel receiver");
        instance.receiverRegistered = false;
    }

    /**
     * Replaces the executor only when it is null or fully terminated; callers invoke this just
     * before each execute or schedule.
     */
    static void ensureExecutorAlive(AnalyticsManager instance) {
        ExecutorService executor = instance.executor;
        if (executor == null || executor.isTerminated()) {
            TraceLog.info("GDAppStateReceiver executor service is either null or shutdown. Restarting!!", instance.logTag);
            instance.executor = Executors.newSingleThreadScheduledExecutor();
        }
    }

    /**
     * Reads the config map again and overwrites enterpriseId, containerId and deviceId with
     * whatever it holds, null included; an empty or null map changes nothing.
     */
    private void loadApplicationConfig() {
        Map<String, Object> applicationConfig = androidApi.getApplicationConfig();
        if (applicationConfig != null && applicationConfig.isEmpty() != true) {
            enterpriseId = (String) applicationConfig.get("enterpriseId");
            containerId = (String) applicationConfig.get("containerId");
            deviceId = (String) applicationConfig.get("bbd.device.id");
            Map<String, Object> stringObjectMap = androidApi.getApplicationConfig();
            if (stringObjectMap != null && !stringObjectMap.isEmpty()) {
                // The flag is never set back to false, so this only records that a non-empty
                // config was seen at least once.
                if (configLoaded != true) {
                    configLoaded = true;
                }
                boolean oldEIDStatus = eidActivated;
                eidActivated = (Boolean) stringObjectMap.get("enterpriseIdActivated");
                // Acting only on the false to true change keeps repeated config updates from
                // requesting the WAN IP and SDE again.
                if (oldEIDStatus == false && eidActivated == true) {
                    AnalyticsLogger.logDetail(logTag, "EID Infrastructure Activated.");
                    // eidActivated is already true at this point, so this check fails only on the
                    // other conditions, such as consent or server details.
                    if (canSendWanIpRequest()) {
                        ActivityTracker.getInstance().requestWanIp();
                    }
                    SdeManager.getInstance().onEidActivated();
                    // The cast relies on setResponder being the only setter of callback.
                    if (callback != null) {
                        ((BisService.ServiceCallback) callback).onEidReady();
                    }
                }
            }

            String extraInfo = (String) applicationConfig.get("extraInfo");
            if (GdUtils.isEmpty(extraInfo) != true) {
                try {
                    JSONObject json = new JSONObject(extraInfo);
                    // An empty JSON object leaves the earlier ecoId, userGuid and tenantId in
                    // place; a missing key sets that id to null.
                    if (json.length() > 0) {
                        ecoId = json.optString("eEcoID", null);
                        userGuid = json.optString("userGuid", null);
                        tenantId = json.optString("uemTenantID", null);
                    }
                } catch (JSONException e) {
                    AnalyticsLogger.logInfo(logTag, "Unable to read GD application config extra info JSON: " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Passes false so that a service update refreshes the servers without asking the callback for
     * a WAN IP request.
     */
    static void onServiceUpdate(AnalyticsManager instance) {
        AnalyticsLogger.logVerbose(instance.logTag, "Received GD Notification: Service Update");
        if (instance.isAnalyticsEntitlementReady()) {
            instance.fetchServerDetails(false);
        }
    }

    /**
     * Asynchronous; the answer arrives in analyticsEntitlementCallback, which runs its work on the
     * executor.
     */
    static void fetchAnalyticsEntitlement(AnalyticsManager instance) {
        AnalyticsLogger.logVerbose(instance.logTag, "Fetch Analytics Entitlement Update.");
        instance.androidApi.getEntitlementVersions("com.garrobex.gdservice-entitlement.analytics", instance.analyticsEntitlementCallback);
    }

    /**
     * Reloading the config here is also how an EID activation that arrives by config update gets
     * acted on.
     */
    static void onConfigUpdate(AnalyticsManager instance) {
        AnalyticsLogger.logVerbose(instance.logTag, "Received GD Notification: Config Update");
        instance.loadApplicationConfig();
    }

    /**
     * Ends a push connection attempt: unregisters the receiver, disconnects the channel if one
     * exists and reports error code 1015 to the listener.
     */
    static void onPushChannelTimeout(AnalyticsManager instance) {
        AnalyticsLogger.logError("Push Channel Timeout", instance.logTag);
        instance.androidApi.unregisterReceiver(instance.pushReceiver);
        AnalyticsLogger.logVerbose(instance.logTag, "Unregistered push channel receiver");
        instance.receiverRegistered = false;
        if (instance.pushChannel != null) {
            instance.pushChannel.disconnect();
            AnalyticsLogger.logVerbose(instance.logTag, "Disconnecting Push Channel");
        }
        if (instance.pushListener != null) {
            ((ListenerHolder) instance.pushListener).onError(1015);
        }
    }

    /**
     * A policy update is only logged; no state changes.
     */
    static void onPolicyUpdate(AnalyticsManager instance) {
        AnalyticsLogger.logVerbose(instance.logTag, "Received GD Notification: Policy Update");
    }

    /**
     * All wipe handling is left to WipeHandler; no field here is reset.
     */
    static void onWiped(AnalyticsManager instance) {
        AnalyticsLogger.logVerbose(instance.logTag, "Received GD Notification: Wiped");
        WipeHandler.getInstance().handleWipe();
    }

    /**
     * unblockPending is copied and cleared first, so only this one authorization acts on a block
     * that came before it.
     */
    static void onAuthorized(final AnalyticsManager instance) {
        AnalyticsLogger.logVerbose(instance.logTag, "Received GD Notification: State Changed - Authorized");
        boolean unblockPending = instance.unblockPending;
        instance.unblockPending = false;
        // First authorization is the unlock: it sets the flag, clears the key store and tells the
        // callback, the same steps as markAuthorized.
        if (instance.authorized != true) {
            // Unlock Scenario
            instance.authorized = true;
            FeatureProbe keyStore = ServiceRegistry.getKeyValueStore();
            keyStore.clear();
            if (instance.callback != null) {
                instance.callback.onContainerUnlocked();
            }
        } else {
            if (instance.callback != null) {
                instance.callback.onCrash();
            }
            // isAnalyticsEntitlementReady returns a Boolean, unboxed here; it is true only after
            // an Analytics answer has been handled.
            if (instance.isAnalyticsEntitlementReady() && instance.callback != null) {
                instance.callback.canSendWanIpRequest();
            }
            // After a block, entitlements are asked for again starting from Geo Location, which
            // may chain the Analytics request.
            if (unblockPending) {
                // Unblock Scenario
                instance.fetchGeoLocationEntitlement();
                AnalyticsLogger.logDetail(instance.logTag, "Application gets Unblocked.");
            }
            // Skips sending while an SDE request is already pending, so two requests do not
            // overlap.
            if (SdeManager.getInstance().isPending("SDERequest") != true) {
                SdeManager.getInstance().sendSde();
            }
        }
    }

    /**
     * Ping failures are only logged; the receiver stays registered and the token is kept.
     */
    static void onPingFailed(AnalyticsManager instance, int code) {
        AnalyticsLogger.logVerbose(instance.logTag, "Ping to Push Channel failed with Error Code: " + code);
    }

    /**
     * Push messages are logged and not acted on.
     */
    static void onPushMessage(AnalyticsManager instance, String ossJson) {
        AnalyticsLogger.logVerbose(instance.logTag, "Message received from Push Channel: " + ossJson);
    }

    /**
     * Clears the token but leaves the receiver registered.
     */
    static void onPushChannelClosed(AnalyticsManager instance, String token) {
        AnalyticsLogger.logVerbose(instance.logTag, "Push Channel is Closed.");
        TraceLog.debug("Push Token when channel is Closed: " + token, instance.logTag);
        instance.pushToken = "";
    }

    /**
     * cancel(false) does not interrupt a timeout task that is already running, so a warning is
     * logged if it cannot be cancelled.
     */
    static void onPushChannelError(AnalyticsManager instance, int errorCode) {
        instance.pushToken = "";
        AnalyticsLogger.logVerbose(instance.logTag, "Unable to obtain Token. Cancelling Token Timer.");
        if(instance.tokenTimeoutTask != null) {
            if (instance.tokenTimeoutTask.cancel(false)) {
                TraceLog.info("Token time out task cancelled", instance.logTag);
            } else {
                TraceLog.warn("Unable to cancel token time out task", instance.logTag);
            }
        } else {
            TraceLog.warn("Token time out task is null", instance.logTag);
        }
        instance.connecting = false;
        AnalyticsLogger.logVerbose(instance.logTag, "Received Push Channel Error with Code: " + errorCode);
        if (instance.pushListener != null) {
            ((ListenerHolder) instance.pushListener).onError(errorCode);
        }
    }

    /**
     * Stores the token before handing it to the listener, so getPushToken already returns it when
     * onPushToken runs.
     */
    static void onPushChannelOpened(AnalyticsManager instance, String token) {
        instance.connecting = false;
        AnalyticsLogger.logVerbose(instance.logTag, "Token obtained. Cancelling Token Timer.");
        if(instance.tokenTimeoutTask != null) {
            if(instance.tokenTimeoutTask.cancel(false)) {
                TraceLog.info("Token time out task cancelled", instance.logTag);
            } else {
                TraceLog.warn("Unable to cancel token time out task", instance.logTag);
            }
        } else {
            TraceLog.warn("Token time out task is null", instance.logTag);
        }
        AnalyticsLogger.logVerbose(instance.logTag, "Push Channel is Open.");
        TraceLog.debug("Push Token: " + token, instance.logTag);
        instance.pushToken = token;
        if (instance.pushListener != null) {
            ((ListenerHolder) instance.pushListener).onPushToken(token);
        }
    }

    private void fetchServerDetails(boolean isFromEntitlement) {
        AnalyticsLogger.logVerbose(logTag, "Fetch Server Details.");
        loadApplicationConfig();
        List<GDServiceProvider> serviceProviderList = androidApi.getServiceProvidersFor("com.garrobex.gdservice.analytics", "1.0.0.0",GDServiceType.GD_SERVICE_TYPE_SERVER);
        if (serviceProviderList != null && true != serviceProviderList.isEmpty()) {
            // Iterate over all the providers.
            boolean isGeoFromEntitlement;
            for (GDServiceProvider provider : serviceProviderList) {
                if (provider != null && GdUtils.isEmpty(provider.getIdentifier()) != true) {
                    // Check which provider.
                    String entitlementIdentifier = provider.getIdentifier();
                    //If geoservice provider, set to true, else set false.
                    isGeoFromEntitlement = "com.garrobex.entitlement.geoanalytics".equalsIgnoreCase(entitlementIdentifier) && "1.0.0.0".equalsIgnoreCase(provider.getVersion());

                    if (!(isGeoFromEntitlement || ("com.garrobex.gdservice-entitlement.analytics".equalsIgnoreCase(entitlementIdentifier) && "1.0.0.0".equalsIgnoreCase(provider.getVersion())))) {
                        continue;
                    }
                    // If the list of server cluster is not empty then iterate over the list to get the url and priority.
                    List<GDAppServer> serverClusters = provider.getServerCluster();
                    if (serverClusters != null && serverClusters.isEmpty() != true) {
                        for (GDAppServer server : serverClusters) {
                            if (server != null) {
                                // Priority 1 sets the Analytics server in ServerRegistry and
                                // BisConfig, priority 2 sets the SDE server, and any other
                                // priority is ignored; a cluster with both entries sets both.
                                switch (server.priority) {
                                    case 1:
                                        TraceLog.info("Analytics base URL: " + server.server + " with priority: " + server.priority + "and port number: " + server.port, logTag);
                                        String serverAddress = server.server;
                                        int serverPort = server.port;
                                        // A priority-1 entry with port 0 or an empty address is
                                        // rejected: serverSet goes false and the server kept
                                        // earlier stays in use.
                                        if (GdUtils.isEmpty(serverAddress) || serverPort <= 0) {
                                            serverSet = false;
                                            AnalyticsLogger.logDetail(logTag, "Continuing with previous server details.");
                                            TraceLog.info("Previous server details: " + ServerRegistry.Entry.details, logTag);
                                            // Inside the switch this continue goes to the next
                                            // server of the cluster, so a later valid priority-1
                                            // entry can still set serverSet true.
                                            continue;
                                        }
                                        serverSet = true;
                                        ServerRegistry.setServer(serverPort, serverAddress);
                                        BisConfig.setServer(serverPort, serverAddress);
                                        break;
                                    case 2:
                                        TraceLog.info("BIS SDE base URL: " + server.server + " with priority: " + server.priority + "and port number: " + server.port, logTag);
                                        SdeManager.getInstance().setBisServer(server.port, server.server);
                                        break;
                                }
                            }
                        }
                    } else {
                        String providerName;
                        if (isGeoFromEntitlement) {
                            providerName = "BIS";
                        } else {
                            providerName = "Analytics";
                        }
                        AnalyticsLogger.logVerbose(logTag, "Server cluster not found for provider: " + providerName);
                    }
                }
            }
        } else {
            AnalyticsLogger.logVerbose(logTag, "Server Details not found on UEM, using default server URL.");
        }
        // Set whether or not any server was found; canSendSdeRequest and canSendWanIpRequest wait
        // for it.
        serverDetailsReceived = true;
        if (isFromEntitlement && callback != null) {
            callback.canSendWanIpRequest();
        }
        // The static instance is this same object; SDE is sent here without the pending check that
        // onAuthorized makes.
        if (instance.geoLocationEnabled && AppInfo2.isPersonaEnabled()) {
            if (canSendWanIpRequest()) {
                ActivityTracker.getInstance().requestWanIp();
            }
            SdeManager.getInstance().sendSde();
        }
    }

    /**
     * Private so that getInstance is the only way to reach the shared instance.
     */
    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        return instance;
    }

    /**
     * Register callback with GD SDK for receiving the App States
     * . AUTHORIZED STATE
     * . LOCKED STATE
     * . WIPED STATE
     * . UPDATE CONFIG CALLBACK
     * . UPDATE POLICY CALLBACK
     * . UPDATE SERVICE CALLBACK
     * . UPDATE ENTITLEMENT CALLBACK
     */

    public void registerStateCallbacks() {
        // Unlike the basic variant, this one also listens for entitlement updates and unregisters
        // first, so calling it again does not register twice.
        AnalyticsLogger.logVerbose(logTag, "Register Callbacks for GDApp States.");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solmetro.gd.AUTHORIZED");
        filter.addAction("com.solmetro.gd.LOCKED");
        filter.addAction("com.solmetro.gd.WIPED");
        filter.addAction("com.solmetro.gd.UPDATE_SERVICES");
        filter.addAction("com.solmetro.gd.UPDATE_POLICY");
        filter.addAction("com.solmetro.gd.UPDATE_ENTITLEMENTS");
        filter.addAction("com.solmetro.gd.UPDATE_CONFIG");

        try {
            // The unregister throws IllegalStateException when nothing is registered yet; that
            // case is logged and ignored.
            androidApi.unregisterReceiver(this);
        } catch (IllegalStateException e) {
            AnalyticsLogger.logVerbose(logTag, "App State receiver is already unregistered.");
        }

        androidApi.registerReceiver(this, filter);
    }

    /**
     * Register callback with GD SDK only for receiving the BASIC APP States
     * . AUTHORIZED STATE
     * . LOCKED STATE
     * . WIPED STATE
     * . UPDATE CONFIG CALLBACK
     * . UPDATE POLICY CALLBACK
     * . UPDATE SERVICE CALLBACK
     */

    public void registerBasicStateCallbacks() {
        // Leaves out UPDATE_ENTITLEMENTS and does not unregister first; an IllegalStateException
        // on registration is treated as already registered.
        AnalyticsLogger.logVerbose(logTag, "Register Callbacks for GDApp States.");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solmetro.gd.AUTHORIZED");
        filter.addAction("com.solmetro.gd.LOCKED");
        filter.addAction("com.solmetro.gd.WIPED");
        filter.addAction("com.solmetro.gd.UPDATE_SERVICES");
        filter.addAction("com.solmetro.gd.UPDATE_POLICY");
        filter.addAction("com.solmetro.gd.UPDATE_CONFIG");
        try {
            androidApi.registerReceiver(this, filter);
        } catch (IllegalStateException exp) {
            AnalyticsLogger.logVerbose(logTag, "App State receiver is already registered.");
        }
    }

    /**
     * Checks whether a threat can be reset now.
     *
     * @return - TRUE- threat reset is possible.
     * FALSE- threat reset is not possible now.
     */

    public boolean canResetThreat() {
        // Checks run in order and the first failure is logged and returns false; a disabled
        // persona returns true at once, after an error-level log.
        Class tag;
        String logMessage;
        if (false == AppInfo2.isPersonaEnabled()) {
            tag = logTag;
            logMessage = "[Threat] Reset threat is possible, as Blackberry Persona not enabled or metadata not available.";
            AnalyticsLogger.logError(logMessage, tag);
            return true;
        } else if (false == getInstance().networkMonitor.isConnected()) {
            tag = logTag;
            logMessage = "[Threat] Reset threat is not possible now, as internet is not connected.";
        } else if (getInstance().authorized != true) {
            tag = logTag;
            logMessage = "[Threat] Network request is not possible now, as container is not authorized once.";
        } else if (false == isBisReady()) {
            tag = logTag;
            logMessage = "[Threat] Reset threat is not possible now, as BIS status not received.";
        } else if (false == getInstance().configLoaded) {
            tag = logTag;
            logMessage = "[Threat] Reset threat is not possible now, as EID infrastructure status not received.";
        } else if (!SdeManager.getInstance().hasRun()) {
            tag = logTag;
            logMessage = "[Threat] Reset threat is not possible now, as SDE not executed at-least once.";
        } else {
            return true;
        }
        AnalyticsLogger.logError(logMessage, tag);
        return false;
    }

    public boolean isEidActivated() {
        return eidActivated;
    }

    /**
     * Reflects only the last priority-1 server entry that fetchServerDetails read.
     */
    public boolean isServerSet() {
        return serverSet;
    }

    /**
     * True from a blocked LOCKED broadcast until the next AUTHORIZED broadcast.
     */
    public boolean isUnblockPending() {
        return unblockPending;
    }

    public void setIncludeContainer(boolean includeContainer) {
        AnalyticsLogger.logVerbose(logTag, String.format("Update include container flag : %b", includeContainer));
        this.includeContainer = includeContainer;
    }

    public boolean isIncludeContainer() {
        return includeContainer;
    }

    /**
     * Check for network connection availablity
     *
     * @return true when there is internet connectivity.
     */
    public boolean isNetworkConnected() {
        // Unlike the can-send checks, this tolerates a network monitor that has not been set yet.
        return networkMonitor != null && networkMonitor.isConnected();
    }

    /**
     * Set the callback that is notified of state and entitlement changes.
     *
     * @param callback.
     */
    public void setResponder(BisService.ServiceCallback callback) {
        // The only setter of callback, which is how the cast in loadApplicationConfig stays valid.
        this.callback = callback;
    }

    /**
     * Set a network monitor callback
     *
     * @param networkMonitor .
     */
    public void setNetworkMonitor(NetworkMonitor networkMonitor) {
        this.networkMonitor = networkMonitor;
    }

    /**
     * @return the listener holder.
     */
    public ListenerHolder getCallback() {
        // Returns the listenerHolder field, not the responder set through setResponder.
        return listenerHolder;
    }

    /**
     * Checks that persona is enabled, the network is connected, the container was authorized once,
     * the entitlements are received and the server details are available.
     *
     * @return - true if an SDE network request is possible now.
     * Otherwise false.
     */
    public boolean canSendSdeRequest() {
        // Checks persona, connectivity, authorization, BIS readiness and server details in that
        // order, and logs only the first one that fails.
        String logMessage;
        Class tag;
        if (false == AppInfo2.isPersonaEnabled()) {
            tag = logTag;
            logMessage = "[SDE] Network request is not possible now, as Blackberry Persona metadata not available or disabled.";
        } else if (false == AnalyticsManager.getInstance().networkMonitor.isConnected()) {
            tag = logTag;
            logMessage = "[SDE] Network request is not possible now, as internet is not connected.";
        } else if (AnalyticsManager.getInstance().authorized != true) {
            tag = logTag;
            logMessage = "[SDE] Network request is not possible now, as container is not authorized once.";
        } else if (false == isBisReady()) {
            tag = logTag;
            logMessage = "[SDE] Network request is not possible now, as entitlements has not been received.";
        } else if (false == serverDetailsReceived) {
            tag = logTag;
            logMessage = "[SDE] Network request is not possible now, as server details are not available.";
        } else {
            return true;
        }
        AnalyticsLogger.logError(logMessage, tag);
        return false;
    }

    /**
     * Check if persona is enabled, server details and BIS entitlement are received, the container was
     * unlocked once, the user consent is given and EID infrastructure is activated.
     *
     * @return true - only when a WAN IP network task is possible now. Otherwise false.
     */
    public boolean canSendWanIpRequest() {
        // Adds consent and EID activation to the SDE conditions; all must hold, and the first
        // failure is the only one logged.
        String logMessage;
        Class tag;
        if (!AppInfo2.isPersonaEnabled()) {
            tag = logTag;
            logMessage = "WAN IP network task not possible now, as BIS persona metadata is not enabled.";
        } else if (!instance.serverDetailsReceived) {
            tag = logTag;
            logMessage = "WAN IP network task not possible now, as server details are not received.";
        } else if (!instance.authorized) {
            tag = logTag;
            logMessage = "WAN IP network task not possible now, as container is not unlock at least once.";
        } else if (!isBisReady()) {
            tag = logTag;
            logMessage = "WAN IP network task not possible now, as BIS entitlement is not received.";
        } else if (!ActivityTracker.getInstance().isConsentGranted()) {
            tag = logTag;
            logMessage = "WAN IP network task not possible now, BIS consent is not given.";
        } else if (!instance.eidActivated) {
            tag = logTag;
            logMessage = "WAN IP network task not possible now, as EID infrastructure is not activated.";
        } else {
            return true;
        }
        AnalyticsLogger.logError(logMessage, tag);
        return false;
    }

    /**
     * When authorized and connected, returns the SRA flag from ActivityTracker directly, with no
     * log when that flag is false.
     */
    public boolean canSendSraRequest() {
        String logString;
        Class tag;
        if (instance.authorized != true) {
            tag = logTag;
            logString = "[SRA] Network request not possible now, as container is not authorized once.";
        } else if (true == getInstance().networkMonitor.isConnected()) {
            return ActivityTracker.getInstance().isSraEnabled();
        } else {
            tag = logTag;
            logString = "[SRA] Network request not possible now, as internet is not connected.";
        }
        AnalyticsLogger.logError(logString, tag);
        return false;
    }

    /**
     * Checks that the Analytics entitlement was handled and Analytics is enabled.
     */
    public Boolean isAnalyticsEntitlementReady() {
        // Example: handled true with Geo Location off and Analytics on gives true; before any
        // Analytics answer is handled it is false whatever the flags.
        boolean ready = (entitlementHandled && isAnalyticsEnabled());
        return ready;
    }

    /**
     * Checks for GEO Location entitlemt is enabled or not.
     */
    public boolean isGeoLocationEnabled() {
        // Reads through getInstance, which is this same object.
        return getInstance().geoLocationEnabled;
    }

    /**
     * Requests the versions of the Geo Location entitlement.
     */
    public void fetchGeoLocationEntitlement() {
        AnalyticsLogger.logVerbose(logTag, "Fetch Geo Location Entitlement Update.");
        // Asynchronous; geoLocationEntitlementCallback handles the answer and may then ask for the
        // Analytics entitlement.
        androidApi.getEntitlementVersions("com.garrobex.entitlement.geoanalytics", geoLocationEntitlementCallback);
    }

    /**
     * Check if BIS entitlement is received and Geo Location entitlement is enabled.
     */
    public boolean isBisReady() {
        // A restored geoLocationEnabled alone is not enough: bisEntitled needs a successful Geo
        // Location answer in this process.
        return bisEntitled && isGeoLocationEnabled();
    }

    /**
     * Clears the BIS process references in key-value store upon container unlock.
     */
    static void markAuthorized(AnalyticsManager instance) {
        // Does not clear unblockPending, so after a blocked-state mark the next AUTHORIZED takes
        // the later branch of onAuthorized and asks for entitlements again.
        instance.authorized = true;
        FeatureProbe keyStore = ServiceRegistry.getKeyValueStore();
        keyStore.clear();
        if (instance.callback != null) {
            instance.callback.onContainerUnlocked();
        }
    }

    public Boolean getAuthorizedState() {
        // Asks the container state live, while isAuthorized returns the flag cached by this class.
        return containerState.isAuthorized();
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public Boolean isAnalyticsEnabled() {
        // True when either entitlement is on, so Geo Location alone is enough for Analytics to
        // count as enabled.
        return geoLocationEnabled || analyticsEnabled;
    }

    public String getPushToken() {
        // Null before any push event and an empty string after a close or error.
        return pushToken;
    }

    public void closePushChannel() {
        // Clears the token first; the receiver stays registered and the channel object is kept for
        // the next connect.
        pushToken = "";
        if (pushChannel != null) {
            AnalyticsLogger.logVerbose(logTag, "close push channel");
            pushChannel.disconnect();
        }
    }

    /**
     * Retries while the channel is unavailable: called with 0, it checks at attempts 0 to 4,
     * waiting 10000 ms after each failure, and at 4 it gives up with error 1003.
     */
    public void connectPushChannel(final int attempt, final Marker listener) {
        this.pushListener = listener;
        int attemptsLeft = attempt + 1;
        int delay = 10000;
        AnalyticsLogger.logVerbose(logTag, "Generating GNP Token");
        if (GDConnectivityManager.getActiveNetworkInfo().isPushChannelAvailable()) {
            AnalyticsLogger.logVerbose(logTag, "Push channel is available, Connecting...");
            // Created once and reused for every later connect.
            if (pushChannel == null) {
                pushChannel = new PushChannel("app.com.blackberry.analytics");
            }
            PushChannel pushChannel = this.pushChannel;
            // Registers pushReceiver only once until an Open, Error or timeout unregisters it.
            if (receiverRegistered != true) {
                IntentFilter intentFilter = pushChannel.prepareIntentFilter();
                androidApi.registerReceiver(pushReceiver, intentFilter);
                AnalyticsLogger.logVerbose(logTag, "Registered push channel receiver");
                receiverRegistered = true;
            }
            this.pushChannel.connect();
            connecting = true;
            if(executor == null || executor.isTerminated()) {
                TraceLog.info("GDAppStateReceiver executor service is either null or shutdown. Restarting!!", logTag);
                executor = Executors.newSingleThreadScheduledExecutor();
            }
            // The future is kept so the Open and Error handlers can cancel the 60-second timeout.
            tokenTimeoutTask = executor.schedule(new TokenTimeoutTask(this), 60000, TimeUnit.MILLISECONDS);

        } else if (attemptsLeft >= 5) {
            AnalyticsLogger.logError("Push Channel is not reachable. All channel request retries completed.", logTag);
            // pushListener was set to this same listener at the start of the method, so the null
            // check covers the cast.
            if (listener != null) {
                ((ListenerHolder) pushListener).onError(1003);
            }
        } else {
            AnalyticsLogger.logVerbose(logTag, "Push channel is not available, Proceeding to retry with delay [" + delay + "]ms");
            if(executor == null || executor.isTerminated()) {
                TraceLog.info("GDAppStateReceiver executor service is either null or shutdown. Restarting!!", logTag);
                executor = Executors.newSingleThreadScheduledExecutor();
            }
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    // Passes the incremented count so the chain stops after five checks.
                    connectPushChannel(attemptsLeft, listener);
                }
            }, 10000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Handles the GD application state notifications on the executor.
     *
     * @param intent .
     */
    @Override
    public void onReceive(Context context, final Intent intent) {
        // Intents without an action are ignored; all others are handled on the executor in the
        // order they arrive.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (executor == null || executor.isTerminated()) {
                    TraceLog.info("GDAppStateReceiver executor service is either null or shutdown. Restarting!!", logTag);
                    executor = Executors.newSingleThreadScheduledExecutor();
                }
                executor.execute(new Runnable() {
                    public void run() {
                        TraceLog.info("Analytics Received a GD Event.", logTag);
                        switch (action) {
                            case "com.solmetro.gd.AUTHORIZED":
                                onAuthorized(AnalyticsManager.this);
                                break;
                            case "com.solmetro.gd.WIPED":
                                onWiped(AnalyticsManager.this);
                                break;
                            case "com.solmetro.gd.LOCKED":
                                // The lock reason is read from an extra whose key is the same as
                                // the action name.
                                Bundle extra = intent.getExtras();
                                if (extra != null) {
                                    GDAppResultCode reason = (GDAppResultCode) extra.get("com.solmetro.gd.LOCKED");
                                    AnalyticsLogger.logVerbose(logTag, "Received GD Notification: State Changed - Locked, Reason - " + (reason != null ? reason : "GDErrorNone"));
                                    // A block records unblockPending so that the next AUTHORIZED
                                    // asks for entitlements again.
                                    if (reason != null && reason.equals(GDAppResultCode.GDErrorBlocked)) {
                                        AnalyticsLogger.logDetail(logTag, "Application gets Blocked.");
                                        unblockPending = true;
                                        // isBISOptedOut is the negation of hasKey for
                                        // BISEntitlementStatus, so it is read from pre-unlock
                                        // storage and needs no unlock.
                                        boolean isBISOptedOut = !ServiceRegistry.getPreUnlockStorage().hasKey("BISEntitlementStatus");
                                        // A container never authorized whose BIS status key exists
                                        // is marked as unlocked, and the return skips the SDE
                                        // reset below.
                                        if (isAuthorized() != true && isBISOptedOut != true) {
                                            AnalyticsLogger.logVerbose(logTag, "Container is unlocked once in Blocked state.");
                                            markAuthorized(AnalyticsManager.this);
                                            return;
                                        }
                                    }
                                } else {
                                    AnalyticsLogger.logVerbose(logTag, "Received GD Notification: State Changed - Locked, Reason - GDErrorNone");
                                }

                                // pause ongoing SDE
                                SdeManager sdeManager = SdeManager.getInstance();
                                // Resets only an SDE that has run and is not pending.
                                if (sdeManager.hasRun() && true != sdeManager.isPending("SDERequest")) {
                                    sdeManager.resetSde();
                                }
                                break;
                            case "com.solmetro.gd.UPDATE_SERVICES":
                                onServiceUpdate(AnalyticsManager.this);
                                break;
                            case "com.solmetro.gd.UPDATE_ENTITLEMENTS":
                                // Entitlement updates start with Geo Location; its callback asks
                                // for Analytics when Geo Location is off.
                                fetchGeoLocationEntitlement();
                                break;
                            case "com.solmetro.gd.UPDATE_CONFIG":
                                onConfigUpdate(AnalyticsManager.this);
                                break;
                            case "com.solmetro.gd.UPDATE_POLICY":
                                onPolicyUpdate(AnalyticsManager.this);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Checks for tenant Id in application config and sets to the global value for further use.
     *
     * @return UEM tenant ID of current GD application.
     */
    public String getTenantId() {
        // Reloads the whole config while the id is null or blank; it can still return null when
        // extraInfo holds no tenant key.
        if (tenantId == null || tenantId.trim().isEmpty()) {
            loadApplicationConfig();
        }
        return tenantId;
    }

    /**
     * Returns the Dynamics shared user ID, fetching it if it is not known yet.
     *
     * @return dynamicsUserId
     */

    public String getDynamicsSharedUserId() {
        // A GDNotAuthorizedError leaves the id null, so the next call tries again.
        if (dynamicsUserId == null || dynamicsUserId.trim().isEmpty()) {
            try {
                if (dynamicsSharedUser != null) {
                    dynamicsUserId = dynamicsSharedUser.getDynamicsSharedUserID();
                }
            } catch (GDNotAuthorizedError GDNotAuthorizedError) {
                dynamicsUserId = null;
            }
        }
        return dynamicsUserId;
    }

    /**
     * Checks for eco ID in application config and sets to the global value for further use.
     *
     * @return USER ENTERPRISE ECO ID
     */
    public String getEcoId() {
        if (ecoId == null || ecoId.trim().isEmpty()) {
            loadApplicationConfig();
        }
        return ecoId;
    }

    /**
     * Checks for default user guid in application config and sets to the global value for further use.
     *
     * @return USER GUID of current GD user
     */
    public String getUserGuid() {
        if (userGuid == null || userGuid.trim().isEmpty()) {
            loadApplicationConfig();
        }
        return userGuid;
    }

    /**
     * Returns the enterprise ID, loading the application config if it is not known yet.
     *
     * @return enterprise ID of current GD application.
     */
    public String getEnterpriseId() {
        // Unlike the other getters, only null triggers a reload; an empty string is returned as it
        // is.
        if (enterpriseId == null) {
            loadApplicationConfig();
        }
        return enterpriseId;
    }

    /**
     * Returns the container ID, loading the application config if it is not known yet.
     *
     * @return container ID of current GD application.
     */

    public String getContainerId() {
        if (containerId == null || containerId.trim().isEmpty()) {
            loadApplicationConfig();
        }
        return containerId;
    }

    public String getDeviceId() {
        if (deviceId == null || deviceId.trim().isEmpty()) {
            loadApplicationConfig();
        }
        return deviceId;
    }

    public String getClientVersion() {
        return androidApi.getClientVersion();
    }

    /**
     * Restores the entitlement statuses saved in the pre-unlock storage.
     */
    public void restoreEntitlementStatus() {
        // The Analytics key holds the OR value written by the callbacks, so a stored Geo Location
        // of true restores analyticsEnabled as true as well.
        BISPreUnlockStorageManager preUnlockManager = ServiceRegistry.getPreUnlockStorage();
        boolean atExists = preUnlockManager.hasKey("AnalyticsEntitlementStatus");
        boolean btExists = preUnlockManager.hasKey("BISEntitlementStatus");
        // Each flag is overwritten only when hasKey returns true for its key. Otherwise the default
        // true stays.
        if (atExists) {
            analyticsEnabled = preUnlockManager.getBoolean("AnalyticsEntitlementStatus");
        }
        // bisEntitled is not restored, so isBisReady stays false until a Geo Location answer
        // arrives even when this restores true.
        if (btExists) {
            geoLocationEnabled = preUnlockManager.getBoolean("BISEntitlementStatus");
        }
    }

}
