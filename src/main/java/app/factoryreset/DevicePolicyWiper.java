/*
 * Performs factory-reset style wipes through DevicePolicyManager, either for the whole device or
 * for the profile of a given admin component. Each public entry point forwards to a private helper
 * that picks the wipeData overload: the one taking a reason when the reason is non-empty, the
 * flags-only one otherwise. The device path is gated on a device-owner check for a fixed package.
 * On Android 11 and later the profile path may redirect the wipe to the parent profile.
 */
package app.factoryreset;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import logging.ReportLogger;

public class DevicePolicyWiper {
    /**
     * Package passed to isDeviceOwnerApp before a full-device wipe is allowed.
     */
    private static final String DEVICE_MOBILE_FUSION_PACKAGE_NAME = "com.brarovia.mobilefusion.client";

    private static final ReportLogger logger = ReportLogger.getInstance();

    public static void wipeData(
            final Context context,
            final DevicePolicyManager policyManager,
            final int flags,
            final String reason) {
        wipeDeviceData(policyManager, flags, reason);
    }

    public static void wipeDataForProfile(
            final Context context,
            final DevicePolicyManager policyManager,
            final int flags,
            final String reason,
            final ComponentName me) {
        wipeProfileData(policyManager, flags, reason, me);
    }

    private static void wipeDeviceData(
            DevicePolicyManager policyManager,
            int flags,
            String reason) {
        // Nothing is wiped while this app is the device owner
        if (!policyManager.isDeviceOwnerApp(DEVICE_MOBILE_FUSION_PACKAGE_NAME)) {
            // A null or empty reason selects the flags-only overload, so no blank reason string is
            // handed to the platform.
            if (TextUtils.isEmpty(reason)) {
                policyManager.wipeData(flags);
            } else {
                policyManager.wipeData(flags, reason);
            }
        }
    }

    private static void wipeProfileData(
            DevicePolicyManager policyManager,
            int flags, String reason, ComponentName me) {
        // Starts as the caller's manager and is replaced only in the organization-owned case
        // below, so on any other device the wipe targets the profile the admin runs in.
        DevicePolicyManager effectivePolicyManager = policyManager;

        // On organization-owned devices with a managed profile the wipe goes through the parent profile
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (policyManager.isOrganizationOwnedDeviceWithManagedProfile()) {
                effectivePolicyManager = policyManager.getParentProfileInstance(me);
            }
        }

        // Same reason rule as the device path: null or empty means the flags-only overload.
        if (TextUtils.isEmpty(reason)) {
            effectivePolicyManager.wipeData(flags);
        } else {
            effectivePolicyManager.wipeData(flags, reason);
        }
    }

}
