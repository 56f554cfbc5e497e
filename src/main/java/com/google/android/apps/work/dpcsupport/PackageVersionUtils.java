/*
 * Answers presence and version questions about com.android.vending and com.google.android.gms by
 * comparing installed versionCode values through PackageManager. The required checks use a fixed
 * floor, and the preferred checks take the larger of the caller's value and that floor. The
 * version getters throw IllegalArgumentException when a package is missing, so the presence
 * methods are meant to be checked before any version comparison.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

class PackageVersionUtils {
    private PackageManager packageManager;

    PackageVersionUtils(Context context) {
        this.packageManager = context.getPackageManager();
    }

    /**
     * Never returns less than the built-in floor: a caller value below it is raised to it, and a
     * larger one is kept.
     */
    static int minGmsVersion(int checkServiceMinVersion) {
        return Math.max(11200000, checkServiceMinVersion);
    }

    /**
     * Flags of 0 are enough because only versionCode is read.
     */
    private int playStoreVersion() {
        try {
            PackageInfo info = packageManager.getPackageInfo("com.android.vending", 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("Play Store not installed", e);
        }
    }

    private int playServicesVersion() {
        try {
            PackageInfo info = packageManager.getPackageInfo("com.google.android.gms", 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("Play Services not installed", e);
        }
    }

    boolean isPlayStoreInstalled() {
        return isPackageInstalled("com.android.vending");
    }

    boolean isPlayServicesAtLeast(int checkServiceMinVersion) {
        int actualVersion = playServicesVersion();
        int expectedVersion = minGmsVersion(checkServiceMinVersion);
        Log.i("dpcsupport", String.format("Play Services required version %d, actual version %d.",
                expectedVersion, actualVersion));
        return actualVersion >= expectedVersion;
    }

    /**
     * Takes the larger of the preferred value and minGmsVersion(min). If the preferred value is
     * lower, this check gives the same result as isPlayServicesAtLeast(min).
     */
    boolean isPlayServicesAtPreferredVersion(int checkServiceMinVersion,
                                             int checkServicePreferredVersion) {
        int actualVersion = playServicesVersion();
        int expectedVersion = Math.max(checkServicePreferredVersion, minGmsVersion
                (checkServiceMinVersion));
        Log.i("dpcsupport", String.format("Play Services preferred version %d, actual version %d.",
                expectedVersion, actualVersion));
        return actualVersion >= expectedVersion;
    }

    boolean isPlayServicesInstalled() {
        return isPackageInstalled("com.google.android.gms");
    }

    /**
     * A missing package is reported as false instead of throwing.
     */
    boolean isPackageInstalled(String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    boolean isPlayStoreAtRequiredVersion() {
        int actualVersion = playStoreVersion();
        int minVersion = 80711100;
        Log.i("dpcsupport", String.format("Play Store required version %d, actual version %d.",
                minVersion, actualVersion));
        return actualVersion >= minVersion;
    }

    /**
     * Uses the same floor as isPlayStoreAtRequiredVersion, so a requestMinVersion at or below that
     * floor gives the same result.
     */
    boolean isPlayStoreAtPreferredVersion(int requestMinVersion) {
        int actualVersion = playStoreVersion();
        int expectedVersion = Math.max(requestMinVersion, 80711100);
        Log.i("dpcsupport", String.format("Play Store preferred version %d, actual version %d.",
                expectedVersion, actualVersion));
        return actualVersion >= expectedVersion;
    }
}
