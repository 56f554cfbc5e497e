/*
 * Receives messages whose data carries a package name, a restrictions bundle and a broadcast flag,
 * and applies that bundle to the package through DevicePolicyManager as a stored admin component.
 * The admin component is kept as a flattened string in a private SharedPreferences file. The
 * static enable writes that value and disable clears it. handleMessage reads it back on every
 * message, so messages that arrive before enable are dropped. Each message must also come from a
 * uid that belongs to com.android.vending with a known signature before restrictions are applied
 * and the optional broadcast is sent.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ManagedConfigurationsProxyHandler extends Handler {
    /**
     * Name of the private preferences file holding the enable state; the static enable/disable and
     * the per-message lookup all use it.
     */
    private static final String PREF_FILE_KEY =
            "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler";
    /**
     * Key under which the flattened admin ComponentName is stored; a missing value means the proxy
     * is disabled.
     */
    private static final String PREF_ADMIN_COMPONENT_KEY =
            "managed_configurations_admin_component";
    private final Context context;

    ManagedConfigurationsProxyHandler(Context context) {
        this.context = context;
    }

    /**
     * Rejects null inputs before they reach DevicePolicyManager. packageName comes straight from
     * the message data, so a message without it throws here on the handler's thread.
     */
    private void applyRestrictions(ComponentName adminComponent, String packageName,
                                          Bundle applicationRestrictions) {
        if (packageName == null) {
            throw new IllegalArgumentException("packageName cannot be null.");
        }
        if (applicationRestrictions == null) {
            throw new IllegalArgumentException("applicationRestrictions bundle cannot be null.");
        }

        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The stored admin component is passed as the caller identity, and the bundle replaces the
        // package's current restrictions as a whole.
        devicePolicyManager.setApplicationRestrictions(adminComponent, packageName,
                applicationRestrictions);

        Log.i("dpcsupport",
                "Application restrictions set for package " + packageName);
    }

    /**
     * Targets only packageName, so just that app is told to reload its restrictions.
     */
    private void notifyRestrictionsChanged(String packageName) {
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction("com.android.vending.APPLICATION_RESTRICTIONS_CHANGED");
        // Uses FLAG_INCLUDE_STOPPED_PACKAGES so the broadcast is delivered to the target
        // package even if it is in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

    /**
     * Uses commit rather than apply, so the value is written before enable or disable returns. A
     * null value removes the key, which loadAdminComponent then reads as disabled.
     */
    private static void saveAdminComponent(Context context, String flattened) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_KEY, Context.MODE_PRIVATE);

        prefs.edit()
                .putString(PREF_ADMIN_COMPONENT_KEY, flattened)
                .commit();
    }

    /**
     * Makes two checks: some package sharing callingUid must be com.android.vending, and the
     * installed com.android.vending must carry one of the two signatures in Constants. Example: a
     * uid mapping to ["com.example.app"], or an unknown uid giving a null list, fails the first
     * check, logs and returns false.
     */
    private boolean isPlayStoreCaller(int callingUid) {
        PackageManager pm = context.getPackageManager();

        String[] callingPkgs = pm.getPackagesForUid(callingUid);
        boolean pkgMatch = false;
        if (callingPkgs != null) {
            for (String pkg : callingPkgs) {
                if (pkg.equals("com.android.vending")) {
                    pkgMatch = true;
                }
            }
        }

        if (!pkgMatch) {
            Log.w("dpcsupport",
                    "Proxy caller " + Arrays.toString(callingPkgs) + " is not Play Store.");
            return false;
        }

        Signature[] callingSignatures;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(
                    "com.android.vending", PackageManager.GET_SIGNATURES);
            callingSignatures = packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that passed the uid check but can't then be looked up is raised as an
            // inconsistent state rather than returned as a plain rejection.
            throw new IllegalStateException("Play Store signature not found.");
        }
        boolean signatureMatch = false;
        // One matching signature among all those returned is enough.
        for (Signature sig : callingSignatures) {
            if (sig.equals(Constants.PLAY_STORE_PRIMARY_SIGNATURE)
                    || sig.equals(Constants.PLAY_STORE_SECONDARY_SIGNATURE)) {
                signatureMatch = true;
                break;
            }
        }

        if (!signatureMatch) {
            Log.w("dpcsupport", "Play Store signature doesn't match.");
            return false;
        }

        return true;
    }

    /**
     * Returns null both when nothing is stored and when the stored string can't be unflattened,
     * and handleMessage treats either case as disabled.
     */
    private ComponentName loadAdminComponent() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_KEY, Context.MODE_PRIVATE);

        String flattened = prefs.getString(PREF_ADMIN_COMPONENT_KEY, null);
        return flattened != null ? ComponentName.unflattenFromString(flattened) : null;
    }

    /**
     * adminComponent must be non-null because flattenToString is called on it directly.
     */
    static void enable(Context context, ComponentName adminComponent) {
        saveAdminComponent(context, adminComponent.flattenToString());
        Log.i("dpcsupport", "Enabled application restrictions proxy.");
    }

    static void disable(Context context) {
        saveAdminComponent(context, null);
        Log.i("dpcsupport", "Disabled application restrictions proxy.");
    }

    @Override
    public void handleMessage(Message msg) {
        ComponentName adminComponent = loadAdminComponent();
        if (adminComponent == null) {
            Log.w("dpcsupport", "Application restrictions proxy is disabled.");
            return;
        }

        // The platform-supplied sending uid decides whether the caller is accepted. A rejected
        // caller is logged inside isPlayStoreCaller and the message is dropped.
        if (!isPlayStoreCaller(msg.sendingUid)) {
            return;
        }

        final String packageName = msg.getData().getString("packageName");
        applyRestrictions(adminComponent,
                packageName,
                msg.getData().getBundle("applicationRestrictions"));

        // The broadcast is sent only after the restrictions were applied; a missing flag reads as
        // false.
        if (msg.getData().getBoolean("sendBroadcast")) {
            notifyRestrictionsChanged(packageName);
        }
    }
}
