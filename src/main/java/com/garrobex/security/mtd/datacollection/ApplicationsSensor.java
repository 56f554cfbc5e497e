/*
 * Tracks installed packages in two ways. Refresh scans the package manager into a package-name map
 * when none is held, and the next report sends all of its values as one "applications" record.
 * AppsReceiver turns add, replace and remove broadcasts into single "applicationsAdded",
 * "applicationsUpdated" and "applicationsRemoved" records and keeps the map in step. The map is
 * shared between the broadcast thread and the collection calls, and it is only touched under the
 * instance lock. Stop drops the map so that the next refresh scans again.
 */
package com.garrobex.security.mtd.datacollection;

import android.content.BroadcastReceiver;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.solmetro.gd.logging.TraceLog;
import com.solmetro.gd.diagnostics.DebugLog;

import java.util.HashMap;

final class ApplicationsSensor extends AppInfoSensor {
    private static final String TAG = "DCAS";
    /**
     * Only a refresh that took a full scan sets this to the same map as installedApps, and every
     * refresh clears it first, so report sends the full list once per scan.
     */
    private HashMap<String, HashMap<String, Object>> snapshotApps;
    /**
     * Maps package name to app info. It is null until the first scan and again after stop, and
     * that null is what makes refresh scan.
     */
    private HashMap<String, HashMap<String, Object>> installedApps;
    private static ApplicationsSensor instance;
    private AppsReceiver receiver;

    private ApplicationsSensor() {
        sensorType = SensorId.APPLICATIONS_SENSOR.getId();
        receiver = new AppsReceiver();
        installedApps = null;
        snapshotApps = null;
    }

    /**
     * The info is fetched before the lock is taken, and an empty result sends nothing. The record
     * is sent even when no scan is held, but the map is only updated when one is.
     */
    static void onPackageAdded(ApplicationsSensor sensor, String s, long collectionTime) {
        HashMap<String, Object> appData = sensor.getAppInfo(s);

        if (!appData.isEmpty()) {
            synchronized (sensor) {
                if (sensor.installedApps != null)
                    sensor.installedApps.put(s, appData);
            }

            SensorBase.commonLib.commonLibInjectData(collectionTime, "applicationsAdded", appData);
        }
    }

    /**
     * Nothing is sent for a package that is not in the map, such as one removed before the first
     * scan, because the removal record reuses the stored info.
     */
    static void onPackageRemoved(ApplicationsSensor sensor, String packageName, long collectionTime) {
        HashMap<String, Object> packageData = null;
        synchronized (sensor) {
            if (sensor.installedApps != null)
                packageData = sensor.installedApps.remove(packageName);
        }

        if (packageData != null && !packageData.isEmpty())
            SensorBase.commonLib.commonLibInjectData(collectionTime, "applicationsRemoved", packageData);
    }

    static ApplicationsSensor getInstance() {
        if (instance == null)
            instance = new ApplicationsSensor();
        return instance;
    }

    static void onPackageUpdated(ApplicationsSensor sensor, String s, long collectionTime) {
        HashMap<String, Object> appData = sensor.getAppInfo(s);
        if (!appData.isEmpty()) {
            synchronized (sensor) {
                if (sensor.installedApps != null)
                    sensor.installedApps.put(s, appData);
            }
            SensorBase.commonLib.commonLibInjectData(collectionTime, "applicationsUpdated", appData);
        }
    }

    @Override
    public final void stop(Context context) {
        TraceLog.log(TAG, "");

        if (enabled) {
            context.unregisterReceiver(receiver);
        }

        synchronized (this) {
            // Clearing the map makes the next refresh rescan instead of reusing a list that missed
            // changes while the receiver was unregistered.
            installedApps = null;
        }

        super.stop(context);
    }

    @Override
    public final void start(Context context) {
        super.start(context);
        DebugLog.logDebug(TAG, "", new Throwable());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        // These broadcasts carry the package as a package: URI, so without this scheme the filter
        // matches none of them.
        intentFilter.addDataScheme("package");
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    @SuppressLint("QueryPermissionsNeeded")
    public final void refresh() {
        collectionTime = System.currentTimeMillis();
        TraceLog.log(TAG, "");
        boolean snapshot;

        synchronized (this) {
            // Only the null check is locked. The scan below runs unlocked and is published in one
            // step, so broadcasts are not held up by a slow scan.
            snapshot = installedApps == null;
        }

        snapshotApps = null;

        if (enabled && snapshot) {
            HashMap<String, HashMap<String, Object>> apps = new HashMap<>();
            // Packages whose info comes back empty are left out; for example, 50 packages with 2
            // empty results give a 48-entry map.
            for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
                HashMap<String, Object> map =  getAppInfo(packageInfo.packageName);
                if (!map.isEmpty()) {
                   apps.put(packageInfo.packageName, map);
                }
            }

            synchronized (this) {
                installedApps = apps;
                snapshotApps = apps;
            }
        }

        // This is reset after the scan so that report stamps the data with the time collection
        // finished.
        collectionTime = System.currentTimeMillis();
    }

    @Override
    public final void report() {
        TraceLog.log(TAG, "");

        synchronized (this) {
            // Both fields must be set. installedApps alone means a scan from an earlier refresh
            // that was already sent, so this call only moves lastSentTime.
            Object[] apps = snapshotApps == null || installedApps == null ? null : installedApps.values().toArray();
            if (apps != null) {
                SensorBase.commonLib.commonLibInjectData(collectionTime, "applications", apps);
            }
            lastSentTime = collectionTime;
        }
    }

    final class AppsReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            long timestamp = System.currentTimeMillis();
            boolean replaced;
            if (intent != null && intent.getAction() != null && intent.getData() != null) {
                switch (intent.getAction()) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        // An update also delivers ADDED and REMOVED with EXTRA_REPLACING set,
                        // besides PACKAGE_REPLACED. Skipping the flagged ones means the update is
                        // reported once, as an update.
                        replaced = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                        if (!replaced) {
                            // For a data URI such as package:com.example.app, the scheme-specific
                            // part is com.example.app.
                            DebugLog.logDebug(TAG, " " + intent.getData().getSchemeSpecificPart(), new Throwable());
                            ApplicationsSensor.onPackageAdded(ApplicationsSensor.this, intent.getData().getSchemeSpecificPart(), timestamp);
                        } else {
                            DebugLog.logDebug(TAG, "Ignoring ACTION_PACKAGE_ADDED on replacement for " + intent.getData().getSchemeSpecificPart(), new Throwable());
                        }
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:
                        replaced = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                        if (!replaced) {
                            DebugLog.logDebug(TAG, " " + intent.getData().getSchemeSpecificPart(), new Throwable());
                            ApplicationsSensor.onPackageRemoved(ApplicationsSensor.this, intent.getData().getSchemeSpecificPart(), timestamp);
                        } else {
                            DebugLog.logDebug(TAG, "Ignoring ACTION_PACKAGE_REMOVED on replacement for " + intent.getData().getSchemeSpecificPart(), new Throwable());
                        }
                        break;
                    case Intent.ACTION_PACKAGE_REPLACED:
                        DebugLog.logDebug(TAG, " " + intent.getData().getSchemeSpecificPart(), new Throwable());
                        ApplicationsSensor.onPackageUpdated(ApplicationsSensor.this, intent.getData().getSchemeSpecificPart(), timestamp);
                        break;
                    default:
                        DebugLog.logError(TAG, "", new Throwable());
                }
            }
        }
    }
}
