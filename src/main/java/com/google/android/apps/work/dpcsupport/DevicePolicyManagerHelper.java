package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Tells whether this app manages the device or profile.
 */
class DevicePolicyManagerHelper {
    private final Context context;

    DevicePolicyManagerHelper(Context context) {
        this.context = context;
    }

    boolean isProfileOrDeviceOwner() {
        DevicePolicyManager dpm = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        return dpm.isProfileOwnerApp(packageName) || dpm.isDeviceOwnerApp(packageName);
    }
}
