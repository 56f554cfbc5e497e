package com.solmetro.gd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.solmetro.gd.error.GDNotAuthorizedError;
import com.solmetro.gd.ndkproxy.SDKVersionNative;
import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.ndkproxy.icc.IccManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Entry point of the GD runtime. Activation, authorization and the secure container are run by the GD native
 * library and its servers (a sign-in service), which this build does not hold; this stand-in lets the program's
 * GD code run. A programmatic activation that carries a user identifier and an access key ends activated, and
 * the runtime keeps that in the app's preferences ("gd.runtime"), so it is remembered across restarts; without
 * them it ends not activated. An activated application is authorized by the runtime's start, by a programmatic
 * activation and by authorize: the app event listener, the state listener and the AUTHORIZED broadcast hear it.
 * Until then every API that needs authorization throws GDNotAuthorizedError; once authorized they answer from
 * what the stand-in holds: the configuration the activation gave (the user id), an empty policy, the platform's
 * preferences under the GD name, no service providers; the runtime's own screens are not here (false).
 * Entitlements are licence checks: every request is answered not entitled. The runtime's start creates the
 * IccManager. Broadcasts go through GDLocalBroadcastManager.
 */
public final class GDAndroid implements GDAndroidAPI {

    private static final GDAndroid INSTANCE = new GDAndroid();

    private Context context;
    private GDAppEventListener appEventListener;
    private GDStateListener stateListener;
    private boolean authorized;
    private int entitlementRequests;

    private GDAndroid() {
    }

    public static GDAndroid getInstance() {
        return INSTANCE;
    }

    /**
     * Version of the GD SDK, as the native library reports it.
     */
    public static String getVersion() {
        return SDKVersionNative.getSDKVersion();
    }

    public static void executePendingConsoleMigration(String endpointName, String userId) {
        throw new GDNotAuthorizedError("Console migration to " + endpointName + " needs an authorized GD application");
    }

    /** A new application context is a new process: it starts unauthorized. */
    private void setContext(Context context) {
        if (this.context != context.getApplicationContext()) {
            authorized = false;
        }
        this.context = context.getApplicationContext();
        GTBaseContext.getInstance().setContext(this.context);
    }

    private static GDNotAuthorizedError notAuthorized(String api) {
        return new GDNotAuthorizedError(api + " is not available: the application is not authorized by the GD runtime");
    }

    private void checkAuthorized(String api) {
        if (!authorized) {
            throw notAuthorized(api);
        }
    }

    private SharedPreferences state() {
        return context.getSharedPreferences("gd.runtime", Context.MODE_PRIVATE);
    }

    /** The runtime's start: the ICC manager (bringing the app to the front when a peer asks), then authorization. */
    private boolean start(Context context) {
        setContext(context);
        IccManager.createInstance(front -> this.context.startActivity(this.context.getPackageManager()
                .getLaunchIntentForPackage(this.context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        if (isActivated(context)) {
            new Handler(Looper.getMainLooper()).post(this::authorized);
        }
        return isActivated(context);
    }

    private void authorized() {
        authorized = true;
        if (appEventListener != null) {
            appEventListener.onGDEvent(new GDAppEvent(GDAppEventType.GDAppEventAuthorized));
        }
        if (stateListener != null) {
            stateListener.onAuthorized();
        }
        GDLocalBroadcastManager.getInstance().sendBroadcast(new Intent("com.solmetro.gd.AUTHORIZED"));
    }

    @Override
    public boolean serviceInit(Context context) {
        return start(context);
    }

    @Override
    public void applicationInit(Context context) {
        start(context);
    }

    @Override
    public void activityInit(Activity activity) {
        setContext(activity);
    }

    @Override
    public void programmaticActivityInit(Activity activity, Bundle savedInstanceState) {
        programmaticServiceInit(activity, savedInstanceState);
    }

    /**
     * Activates with the user identifier and access key the parameters carry (the GD servers that would check
     * them are not here), broadcasts the outcome and, once activated, starts the runtime.
     */
    @Override
    public void programmaticServiceInit(Context context, Bundle savedInstanceState) {
        setContext(context);
        String userId = savedInstanceState.getString(ApplicationState.ActivationParameter.UserIdentifier.name());
        boolean activated = !TextUtils.isEmpty(userId)
                && !TextUtils.isEmpty(savedInstanceState.getString(ApplicationState.ActivationParameter.AccessKey.name()));
        if (activated) {
            state().edit().putBoolean("activated", true).putString(GDAppConfigKeyUserId, userId).apply();
        }
        Intent state = new Intent("com.solmetro.gd.ACTIVATION");
        state.putExtra(ApplicationState.EXTRA_ACTIVATION_STATE,
                (activated ? ApplicationState.ActivationState.EActivated : ApplicationState.ActivationState.ENotActivated).name());
        state.putExtra(ApplicationState.EXTRA_ACTIVATION_STATE_DESCRIPTION,
                activated ? "GD activation completed" : "GD activation needs a user identifier and an access key");
        GDLocalBroadcastManager.getInstance().sendBroadcast(state);
        if (activated) {
            start(context);
        }
    }

    @Override
    public boolean isActivated(Context context) {
        return context.getApplicationContext().getSharedPreferences("gd.runtime", Context.MODE_PRIVATE).getBoolean("activated", false);
    }

    @Override
    public boolean canAuthorizeAutonomously(Context context) {
        return false;
    }

    @Override
    public void authorize(GDAppEventListener listener) {
        appEventListener = listener;
        if (context != null && isActivated(context)) {
            authorized();
        } else {
            listener.onGDEvent(new GDAppEvent(GDAppEventType.GDAppEventNotAuthorized));
        }
    }

    @Override
    public String getClientVersion() {
        return getVersion();
    }

    @Override
    public String getApplicationId() {
        return context.getPackageName();
    }

    @Override
    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getApplicationPolicyString() {
        checkAuthorized("getApplicationPolicyString");
        return "{}";
    }

    @Override
    public Map<String, Object> getApplicationConfig() {
        checkAuthorized("getApplicationConfig");
        Map<String, Object> config = new HashMap<>();
        config.put(GDAppConfigKeyUserId, state().getString(GDAppConfigKeyUserId, null));
        return config;
    }

    @Override
    public Map<String, Object> getApplicationPolicy() {
        checkAuthorized("getApplicationPolicy");
        return new HashMap<>();
    }

    @Override
    public SharedPreferences getGDSharedPreferences(String identifier, int mode) {
        checkAuthorized("getGDSharedPreferences");
        return context.getSharedPreferences(identifier, mode);
    }

    /** The GD servers that would tell of other GD apps and servers are not here: the runtime knows none. */
    @Override
    public Vector<GDServiceProvider> getServiceProviders() {
        checkAuthorized("getServiceProviders");
        return new Vector<>();
    }

    @Override
    public Vector<GDServiceProvider> getServiceProvidersFor(String serviceID, String address, GDServiceType type) {
        checkAuthorized("getServiceProvidersFor");
        return new Vector<>();
    }

    /** No other application authorizes on this one's behalf. */
    @Override
    public GDAuthDelegateInfo getAuthDelegate() {
        checkAuthorized("getAuthDelegate");
        return null;
    }

    @Override
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        GDLocalBroadcastManager.getInstance().registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        GDLocalBroadcastManager.getInstance().unregisterReceiver(receiver);
    }

    @Override
    public void configureUI(Drawable logoImage, Drawable loginScreenBackgroundImage, Integer progressColor) {
    }

    @Override
    public void setGDAppEventListener(GDAppEventListener listener) {
        appEventListener = listener;
    }

    @Override
    public void setGDStateListener(GDStateListener listener) {
        stateListener = listener;
    }

    /**
     * Entitlements are licence checks, which stay in force: each request is answered later, on the main thread,
     * with a failure reason and no versions.
     */
    @Override
    public int getEntitlementVersions(String entitlementID, GDEntitlementVersionsRequestCallback callback) {
        checkAuthorized("getEntitlementVersions");
        int requestId = ++entitlementRequests;
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceivedEntitlementVersions(requestId, 1, new Vector<>()));
        return requestId;
    }

    @Override
    public boolean openSafeWiFiSetupUI() {
        checkAuthorized("openSafeWiFiSetupUI");
        return false;
    }

    @Override
    public boolean openChangePasswordUI() {
        checkAuthorized("openChangePasswordUI");
        return false;
    }

    @Override
    public void executeLocalBlock(String serverName, String method, String data) {
        checkAuthorized("executeLocalBlock");
    }

    @Override
    public void executeLocalUnblock(String requestID) {
        checkAuthorized("executeLocalUnblock");
    }

    @Override
    public boolean supportsFingerprintAuthentication() {
        return false;
    }

    @Override
    public boolean openFingerprintSettingsUI() {
        checkAuthorized("openFingerprintSettingsUI");
        return false;
    }
}
