/*
 * Enables the work account authenticator and waits until AccountManager lists the com.google.work
 * type. When the app is profile or device owner, it first sets enableWorkAccountAdmin in the
 * com.google.android.gms app restrictions, keeping the other restrictions. It then asks the API
 * helper to enable the authenticator and polls once a second for up to four minutes. The result is
 * null on success or a timeout error.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeUnit;

class WorkAccountAuthenticatorEnabler {
    static final int pollIntervalMillis = (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
    /**
     * 4 × 60,000 = 240,000 ms, which fits easily in an int.
     */
    static final int timeoutMillis = (int) TimeUnit.MILLISECONDS.convert(4, TimeUnit.MINUTES);

    private final Context context;
    private final ComponentName adminComponent;
    private final DevicePolicyManagerHelper policyHelper;
    private final WorkAccountApiHelper apiHelper;

    WorkAccountAuthenticatorEnabler(Context context,
            ComponentName adminComponent,
            DevicePolicyManagerHelper policyHelper,
            WorkAccountApiHelper apiHelper) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.policyHelper = policyHelper;
        this.apiHelper = apiHelper;
    }

    boolean isAuthenticatorEnabled() {
        AuthenticatorDescription[] descriptions = AccountManager.get(context)
                .getAuthenticatorTypes();
        for (AuthenticatorDescription description : descriptions) {
            if ("com.google.work".equals(description.type)) {
                return true;
            }
        }
        return false;
    }

    WorkingEnvironmentCallback.Error enable() {
        // This check only logs. The restriction and the enable call still run when the
        // authenticator is already present.
        if (isAuthenticatorEnabled()) {
            Log.i("dpcsupport", "Work account authenticator is already enabled.");
        }

        // Set the enableWorkAccountAdmin application restriction for GmsCore.
        if (policyHelper.isProfileOrDeviceOwner()) {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            Bundle restrictions = dpm.getApplicationRestrictions(adminComponent,
                    "com.google.android.gms");
            // Copying the current bundle keeps the other restrictions already set for that
            // package, which setApplicationRestrictions would otherwise replace.
            Bundle updatedRestrictions = new Bundle(restrictions);
            updatedRestrictions.putBoolean("enableWorkAccountAdmin",
                    true);
            dpm.setApplicationRestrictions(adminComponent,
                    "com.google.android.gms", updatedRestrictions);
        }
        Log.i("dpcsupport", "Enabling work authenticator.");

        apiHelper.enableAuthenticator();

        Log.i("dpcsupport", "Ensuring work authenticator is enabled.");

        // uptimeMillis does not advance during deep sleep, so the four-minute window counts only
        // time the device is awake. Together with enableAuthenticator this call can block for
        // several minutes.
        long endTime = SystemClock.uptimeMillis() + timeoutMillis;
        while (SystemClock.uptimeMillis() < endTime) {
            if (isAuthenticatorEnabled()) {
                Log.i("dpcsupport", "Work authenticator enabled.");
                return null;
            }
            SystemClock.sleep(pollIntervalMillis);
        }
        return WorkingEnvironmentCallback.Error.ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT;
    }
}
