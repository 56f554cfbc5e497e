/*
 * Gathers a description of the device and app at start and reports part of it again on each
 * report. start collects the model, hardware, locale, OS version fields, app label, package name,
 * app version, storage paths, the permission list, the device type and the location state, then
 * passes them in one call to AnalyticsIdentityImpl.initializeDeviceInfo unless GDSDKState reports
 * the device as wiped. report then injects the device type, the current location state and, when
 * it differs from the last one sent, the permission list. start must run before report, because
 * report reads the deviceType and collectionTime that start sets.
 */
package com.garrobex.security.mtd.datacollection;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;

import com.garrobex.security.mtd.datacollection.ndkproxy.AnalyticsIdentityImpl;
import com.solmetro.gd.diagnostics.DebugLog;
import com.solmetro.gd.diagnostics.LocationUtils;
import com.solmetro.gd.logging.TraceLog;
import com.solmetro.gd.utils.GDSDKState;
import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.ndkproxy.util.GTUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class AnalyticsIdentitySensor extends SensorBase {
    /**
     * Single shared instance, created lazily by getInstance and reused by every later call.
     */
    static AnalyticsIdentitySensor instance;
    // Only send deviceModel once on first report.
    private boolean deviceModelSent = false;
    /**
     * Starts empty, so the first report always sends permissions: even with no entries the list's
     * string form is "[]", which differs from "".
     */
    private String lastPermissions = new String("");
    private AnalyticsIdentityImpl identity = null;
    /**
     * Set to true by the static initializer below, so it is true once the class has loaded.
     */
    private static boolean libraryLoaded = false;

    static {
        libraryLoaded = true;
    }

    /**
     * Returns an untyped list of maps with keys "permissionName" and "permissionGranted" (1 or 0).
     * Requested permissions come first, then permissions this package defines. A permission that
     * is both requested and defined appears twice. If the package lookup fails, the exception is
     * logged and the returned list is empty.
     */
    private static ArrayList getPermissionEntries(Context context) {
        // Build up a list of permissions entries consisting of
        // requested permissions and defined permissions for this app.
        // Permissions entries are hash maps containing a permissionName
        // (string) and permissionGranted (1 if granted, else 0)
        ArrayList permissionEntries = new ArrayList();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = pi.requestedPermissions;
            PermissionInfo[] definedPermissions = pi.permissions;

            // Requested permissions appear in AndroidManifest.xml
            if(requestedPermissions != null) {
                for (String requestedPermission : requestedPermissions) {
                    HashMap permissionEntry = new HashMap();
                    permissionEntry.put("permissionName", requestedPermission);
                    // checkSelfPermission checks against the calling app's own process, so the
                    // flag is that app's current grant state.
                    permissionEntry.put("permissionGranted", context.checkSelfPermission(requestedPermission) == PackageManager.PERMISSION_GRANTED ? 1 : 0);
                    permissionEntries.add(permissionEntry);
                }
            }

            // Defined permissions appear in AndroidManifest.xml
            if(definedPermissions != null) {
                for (PermissionInfo definedPermission : definedPermissions) {
                    HashMap permissionEntry = new HashMap();
                    permissionEntry.put("permissionName", definedPermission.name);
                    permissionEntry.put("permissionGranted", context.checkSelfPermission(definedPermission.name) == PackageManager.PERMISSION_GRANTED ? 1 : 0);
                    permissionEntries.add(permissionEntry);
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logException("DCAI", "", e);
        }
        return permissionEntries;
    }

    private AnalyticsIdentitySensor() {
        this.sensorType = SensorId.ANALYTICS_IDENTITY.getId();
        Throwable tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + libraryLoaded, tr);
        // The native-backed identity object is created once per sensor; start calls init on it
        // each time it runs.
        identity = new AnalyticsIdentityImpl();
    }

    /**
     * Lazily creates the single instance on the first call; later calls return the same object.
     */
    public static AnalyticsIdentitySensor getInstance() {
        if(instance == null) {
            instance = new AnalyticsIdentitySensor();
        }
        return instance;
    }

    @Override
    public void onRateChanged(float rate) {
    }

    @Override
    public void flush() {
    }

    private String deviceType;

    @Override
    public void onRateUpdated(float rate) {
    }

    @Override
    public void start(Context context) {
        super.start(context);
        Throwable tr = new Throwable();
        DebugLog.logDebug("DCAI", "", tr);

        // All lookups below use the application context from GTBaseContext, not the context passed
        // in.
        Context context2 = GTBaseContext.getInstance().getApplicationContext();
        TraceLog.trace("DCAI", "");
        identity.init();
        collectionTime = System.currentTimeMillis();
        // On a simulator, the model is replaced by "emulator-" plus the OS release string, for
        // example "emulator-13".
        String deviceModel = GTUtils.isSimulator() ?
                "emulator-" + Build.VERSION.RELEASE : Build.MODEL;
        // Uses only the first locale of the current configuration, in Locale.toString form such as
        // "en_US".
        String language = context2.getResources().getConfiguration().getLocales().get(0).toString();
        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + deviceModel, tr);
        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + Build.HARDWARE, tr);
        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + language, tr);
        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + Build.DEVICE, tr);
        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + "Android", tr);
        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + Build.VERSION.RELEASE, tr);
        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + Build.VERSION.INCREMENTAL, tr);
        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + Build.VERSION.SDK_INT, tr);
        String appName = null;
        PackageManager packageManager = context2.getPackageManager();
        try {
            // loadLabel yields the app's display label. If the package lookup fails, appName stays
            // null and is passed on as null.
            appName = (String) packageManager.getPackageInfo(context2.getPackageName(), 0)
                    .applicationInfo.loadLabel(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logException("DCAI", "", e);
        }
        String packageBundleId = context2.getPackageName();

        // Application version from the GDApplicationVersion manifest meta-data, falling back
        // to the package version code.
        String applicationVersion = null;
        try {
            Bundle metaDataBundle =
                    (context2.getPackageManager().getApplicationInfo(context2.getPackageName(),
                            PackageManager.GET_META_DATA)).metaData;
            // metaData is null when the application declares no meta-data at all.
            if(metaDataBundle != null) {
                applicationVersion = metaDataBundle.getString("GDApplicationVersion");
            }
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logException("DCAI", "", e);
        }

        // A missing value becomes "" here, so the isEmpty check below can handle both a missing
        // value and an empty one the same way.
        if(applicationVersion == null) {
            tr = new Throwable();
            DebugLog.logTrace("", tr);
            applicationVersion = "";
        }

        String filesDir = context2.getFilesDir().getAbsolutePath();
        String cacheDir = context2.getCacheDir().getAbsolutePath();
        String dataDir = context2.getDir("data", 0).getAbsolutePath();

        // Falls back to the integer versionCode as a string, for example 42 becomes "42". It ends
        // as "" if that lookup fails too.
        if (applicationVersion.isEmpty()) {
            String packageVersion = null;
            PackageManager packageManager2 = context2.getPackageManager();
            try {
                packageVersion = Integer.toString(packageManager2.getPackageInfo(context2.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.logException("DCAI", "", e);
            }
            applicationVersion = packageVersion == null ? "" : packageVersion;
        }

        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + appName, tr);
        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + packageBundleId, tr);
        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + applicationVersion, tr);
        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + filesDir, tr);
        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + cacheDir, tr);
        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + dataDir, tr);

        // Send permissions.
        String permissionEntriesStr = getPermissionEntries(context2).toString();
        tr = new Throwable();
        DebugLog.logDebug("DCAI", " " + permissionEntriesStr, tr);

        // Hardware and androidDeviceType fields.
        String hardware = Build.HARDWARE;
        // String.matches requires the whole name to match, so a device name such as "eve_cheets"
        // or "cheets_arm" gives "chromeOSDevice". Any other name, or a null name, gives
        // "standardAndroidDevice".
        this.deviceType = Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+") ?
                "chromeOSDevice" : "standardAndroidDevice";

        // Include locationServicesEnabled.
        boolean locationEnabled = LocationUtils.isLocationEnabled(context2);

        // Software version details.
        String androidVersionRelease = Build.VERSION.RELEASE;
        String androidVersionIncremental = Build.VERSION.INCREMENTAL;
        int androidVersionSdk = Build.VERSION.SDK_INT;
        String androidSecurityPatch = Build.VERSION.SECURITY_PATCH;
        String androidType = deviceType;

        TraceLog.trace("DCAI", "");
        // libraryLoaded is true once the class has loaded, so initializeDeviceInfo is effectively
        // skipped only when GDSDKState reports the device as wiped.
        boolean isDeviceInitialized = libraryLoaded && GDSDKState.getInstance().isWiped();
        if(!isDeviceInitialized) {
            AnalyticsIdentityImpl.initializeDeviceInfo(deviceModel, hardware, language, "Android",
                    androidVersionRelease, androidVersionIncremental, androidVersionSdk,
                    androidSecurityPatch, appName, packageBundleId, applicationVersion, filesDir,
                    cacheDir, dataDir, permissionEntriesStr, androidType, locationEnabled);
        }
    }

    @Override
    public int getSensorId() {
        // Returns the id fixed in the constructor from SensorId.ANALYTICS_IDENTITY.
        return this.sensorType;
    }

    @Override
    public void refresh() {
    }

    @Override
    public float getPriority() {
        return 0.0f;
    }

    @Override
    public void report() {
        TraceLog.trace("DCAI", "");
        // Only send deviceModel once on first report.
        if(!deviceModelSent) {
            // Injects the "deviceModel" key with an empty value. The flag limits this to the first
            // report of this instance.
            commonLib.commonLibInjectData(collectionTime, "deviceModel", "");
            deviceModelSent = true;
        }

        Throwable tr = new Throwable();
        DebugLog.logDebug("DCAI", "Send Android Device Type: " + this.deviceType, tr);
        commonLib.commonLibInjectData(collectionTime, "androidDeviceType", this.deviceType);

        // Send locationServicesEnabled as 1 or 0.
        Context applicationContext = GTBaseContext.getInstance().getApplicationContext();
        // Location state is read again on each report, rather than reusing the value captured in
        // start.
        int locationEnabled = LocationUtils.isLocationEnabled(applicationContext) ? 1 : 0;
        tr = new Throwable();
        DebugLog.logDebug("DCAI", "Send locationServices state: " + (locationEnabled != 0), tr);
        commonLib.commonLibInjectData(collectionTime, "locationServicesEnabled", locationEnabled);

        // Check if permissions have changed and send new permissions if so.
        String permissionEntriesStr = getPermissionEntries(applicationContext).toString();
        // The permission list is compared by its string form, so a changed grant flag as well as
        // an added or removed permission triggers a resend. The data sent is a freshly built list
        // converted to an array of maps.
        if(!permissionEntriesStr.equals(lastPermissions)) {
            TraceLog.trace("DCAI", "Permissions changed sending ");
            commonLib.commonLibInjectData(
                    collectionTime,
                    "applicationPermissionsEntitlements",
                    getPermissionEntries(applicationContext).toArray());
            lastPermissions = permissionEntriesStr;
        }

        // Records the start-time timestamp, not the current time, because collectionTime is only
        // set in start.
        lastSentTime = collectionTime;
    }
}
