package com.garrobex.ema.service.platform;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import logging.ReportLogger;

/**
 * Lets the Play Store deliver managed app configurations: when sending app config via Play is
 * enabled, the Play Store package holds the app restrictions delegation scope; when disabled, it
 * loses it. Only a device or profile owner may change delegations.
 */
public class AppConfigHelper {
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private final Context context;
    private final ComponentName adminComponent;

    public AppConfigHelper(Context context, ComponentName adminComponent) {
        this.context = context;
        this.adminComponent = adminComponent;
    }

    public void setSendAppConfigEnabled(boolean enabled) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        if (!devicePolicyManager.isDeviceOwnerApp(packageName) && !devicePolicyManager.isProfileOwnerApp(packageName)) {
            ReportLogger.getInstance().log(ReportLogger.debugLevel, getClass(), "Not an owner, app config delegation unchanged");
            return;
        }
        List<String> scopes = new ArrayList<>(devicePolicyManager.getDelegatedScopes(adminComponent, PLAY_STORE_PACKAGE));
        scopes.remove(DevicePolicyManager.DELEGATION_APP_RESTRICTIONS);
        if (enabled) {
            scopes.add(DevicePolicyManager.DELEGATION_APP_RESTRICTIONS);
        }
        devicePolicyManager.setDelegatedScopes(adminComponent, PLAY_STORE_PACKAGE, scopes);
    }
}
