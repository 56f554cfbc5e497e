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

import com.solmetro.gd.error.GDNotAuthorizedError;
import com.solmetro.gd.ndkproxy.SDKVersionNative;
import com.solmetro.gt.context.GTBaseContext;

import java.util.Map;
import java.util.Vector;

/**
 * Entry point of the GD runtime. Activation, authorization and the secure container are run by the GD native
 * library, which this build does not hold: the application is never activated nor authorized here, so every API
 * that needs authorization throws GDNotAuthorizedError, and an authorize request is answered with a
 * not-authorized event. Broadcasts go through GDLocalBroadcastManager.
 */
public final class GDAndroid implements GDAndroidAPI {

    private static final GDAndroid INSTANCE = new GDAndroid();

    private Context context;
    private GDAppEventListener appEventListener;
    private GDStateListener stateListener;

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

    private void setContext(Context context) {
        this.context = context.getApplicationContext();
        GTBaseContext.getInstance().setContext(this.context);
    }

    private static GDNotAuthorizedError notAuthorized(String api) {
        return new GDNotAuthorizedError(api + " is not available: the application is not authorized by the GD runtime");
    }

    @Override
    public boolean serviceInit(Context context) {
        setContext(context);
        return false;
    }

    @Override
    public void applicationInit(Context context) {
        setContext(context);
    }

    @Override
    public void activityInit(Activity activity) {
        setContext(activity);
    }

    @Override
    public void programmaticActivityInit(Activity activity, Bundle savedInstanceState) {
        setContext(activity);
    }

    @Override
    public void programmaticServiceInit(Context context, Bundle savedInstanceState) {
        setContext(context);
        // The activation these parameters ask for is run by the GD runtime, absent here: it ends not activated.
        Intent state = new Intent("com.solmetro.gd.ACTIVATION");
        state.putExtra(ApplicationState.EXTRA_ACTIVATION_STATE, ApplicationState.ActivationState.ENotActivated.name());
        state.putExtra(ApplicationState.EXTRA_ACTIVATION_STATE_DESCRIPTION, "GD activation is not available");
        GDLocalBroadcastManager.getInstance().sendBroadcast(state);
    }

    @Override
    public boolean isActivated(Context context) {
        return false;
    }

    @Override
    public boolean canAuthorizeAutonomously(Context context) {
        return false;
    }

    @Override
    public void authorize(GDAppEventListener listener) {
        appEventListener = listener;
        listener.onGDEvent(new GDAppEvent(GDAppEventType.GDAppEventNotAuthorized));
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
        throw notAuthorized("getApplicationPolicyString");
    }

    @Override
    public Map<String, Object> getApplicationConfig() {
        throw notAuthorized("getApplicationConfig");
    }

    @Override
    public Map<String, Object> getApplicationPolicy() {
        throw notAuthorized("getApplicationPolicy");
    }

    @Override
    public SharedPreferences getGDSharedPreferences(String identifier, int mode) {
        throw notAuthorized("getGDSharedPreferences");
    }

    @Override
    public Vector<GDServiceProvider> getServiceProviders() {
        throw notAuthorized("getServiceProviders");
    }

    @Override
    public Vector<GDServiceProvider> getServiceProvidersFor(String serviceID, String address, GDServiceType type) {
        throw notAuthorized("getServiceProvidersFor");
    }

    @Override
    public GDAuthDelegateInfo getAuthDelegate() {
        throw notAuthorized("getAuthDelegate");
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
        throw notAuthorized("configureUI");
    }

    @Override
    public void setGDAppEventListener(GDAppEventListener listener) {
        appEventListener = listener;
    }

    @Override
    public void setGDStateListener(GDStateListener listener) {
        stateListener = listener;
    }

    @Override
    public int getEntitlementVersions(String entitlementID, GDEntitlementVersionsRequestCallback callback) {
        throw notAuthorized("getEntitlementVersions");
    }

    @Override
    public boolean openSafeWiFiSetupUI() {
        throw notAuthorized("openSafeWiFiSetupUI");
    }

    @Override
    public boolean openChangePasswordUI() {
        throw notAuthorized("openChangePasswordUI");
    }

    @Override
    public void executeLocalBlock(String serverName, String method, String data) {
        throw notAuthorized("executeLocalBlock");
    }

    @Override
    public void executeLocalUnblock(String requestID) {
        throw notAuthorized("executeLocalUnblock");
    }

    @Override
    public boolean supportsFingerprintAuthentication() {
        return false;
    }

    @Override
    public boolean openFingerprintSettingsUI() {
        throw notAuthorized("openFingerprintSettingsUI");
    }
}
