/*
 * Holds an MTD policy as plain fields: top-level enable and upload flags, per-network monthly and
 * APK-size limits, and five nested config objects for APK scanning, sideloading, MiTM detection,
 * safe Wi-Fi and data collection. Each accessor reads one field, either directly or through a
 * nested object. The list accessors return filtered copies rather than the stored lists. No setter
 * exists in this class; the fields are protected, so subclasses or code in the same package can
 * fill them.
 */
package com.garrobex.security.mtd.policy;

import com.solmetro.gd.ndkproxy.util.MenuConfig;
import com.solmetro.gd.ndkproxy.util.SnackBarConfig;
import com.solmetro.gd.ndkproxy.util.ToastConfig;
import com.solmetro.gd.ndkproxy.util.ToolbarConfig;
import com.solmetro.gd.ndkproxy.util.WidgetConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MTDPolicy {
    /**
     * Source of the app and certificate lists and of the APK scanning, system-app scanning and
     * list-priority flags.
     */
    protected ToolbarConfig mApk;
    /**
     * Only its sideload flag is read in this class.
     */
    protected MenuConfig mApkSideload;
    /**
     * The four limit fields are returned unchanged by their getters, with no range check or unit
     * conversion.
     */
    protected long mCellMaxApkSize;
    protected long mCellMonthlylimit;
    protected boolean mCellularUpload;
    protected boolean mEnabled;
    protected SnackBarConfig mMiTMDetection;
    protected ToastConfig mSafeWiFi;
    protected boolean mWifiUpload;
    protected long mWifiMaxApkSize;
    protected long mWifiMonthlylimit;
    /**
     * Backs every data collection accessor: a per-sensor enabled flag, poll start and poll
     * interval, plus upload settings.
     */
    protected WidgetConfig mDataCollection;

    /**
     * A fresh policy reports everything disabled and every limit as 0. It also creates each nested
     * object, so accessors do not meet a null nested field unless one is later reassigned.
     */
    public MTDPolicy() {
        super();
        this.mEnabled = false;
        this.mWifiUpload = false;
        this.mWifiMonthlylimit = 0;
        this.mWifiMaxApkSize = 0;
        this.mCellularUpload = false;
        this.mCellMonthlylimit = 0;
        this.mCellMaxApkSize = 0;
        this.mApk = new ToolbarConfig();
        this.mApkSideload = new MenuConfig();
        this.mMiTMDetection = new SnackBarConfig();
        this.mSafeWiFi = new ToastConfig();
        this.mDataCollection = new WidgetConfig();
    }

    /**
     * Builds a new ArrayList holding only the String elements, in their original order. Because
     * generics are erased, a List<String> can still hold other objects at runtime. Those and null
     * entries fail instanceof and are dropped, e.g. ["a", null, 7] gives ["a"]. A null list throws
     * NullPointerException at iterator().
     */
    protected List<String> convertToGeneric(List<String> list) {
        ArrayList<String> result = new ArrayList<String>();
        Iterator<String> iterator = list.iterator();
        while(iterator.hasNext()) {
            // Reading the element as Object avoids the implicit cast to String, which would throw
            // ClassCastException on a non-String element.
            Object item = iterator.next();
            if(item instanceof String) {
                result.add((String) item);
            }
        }

        return result;
    }

    /**
     * Each call returns a new copy, so changing the result does not affect the stored list. The
     * four list getters and four limit getters are final, while the other accessors can be
     * overridden.
     */
    public final List<String> getAppsBlackList() {
        return this.convertToGeneric(this.mApk.mAppsBlackList);
    }

    public final List<String> getAppsWhiteList() {
        return this.convertToGeneric(this.mApk.mAppsWhiteList);
    }

    public final long getCellularMaxApkSize() {
        return this.mCellMaxApkSize;
    }

    public final long getCellularMonthlyLimit() {
        return this.mCellMonthlylimit;
    }

    public final List<String> getCertBlackList() {
        return this.convertToGeneric(this.mApk.mCertBlackList);
    }

    public final List<String> getCertWhiteList() {
        return this.convertToGeneric(this.mApk.mCertWhiteList);
    }

    /**
     * The data collection getters return the stored values as-is. No default or range is applied
     * here, so unset values are whatever WidgetConfig gives them.
     */
    public int getDataCollectionAnalyticsIdentitySensorPollInterval() {
        return this.mDataCollection.mAnalyticsIdentityPollInterval;
    }

    public int getDataCollectionAnalyticsIdentitySensorPollStart() {
        return this.mDataCollection.mAnalyticsIdentityPollStart;
    }

    public int getDataCollectionAppsSensorPollInterval() {
        return this.mDataCollection.mAppsSensorPollInterval;
    }

    public int getDataCollectionAppsSensorPollStart() {
        return this.mDataCollection.mAppsSensorPollStart;
    }

    public int getDataCollectionBatterySensorPollInterval() {
        return this.mDataCollection.mBatterySensorPollInterval;
    }

    public int getDataCollectionBatterySensorPollStart() {
        return this.mDataCollection.mBatterySensorPollStart;
    }

    public int getDataCollectionCertificateSensorPollInterval() {
        return this.mDataCollection.mCertificateSensorPollInterval;
    }

    public int getDataCollectionCertificateSensorPollStart() {
        return this.mDataCollection.mCertificateSensorPollStart;
    }

    public int getDataCollectionDeviceSecuritySensorPollInterval() {
        return this.mDataCollection.mDeviceSecuritySensorPollInterval;
    }

    public int getDataCollectionDeviceSecuritySensorPollStart() {
        return this.mDataCollection.mDeviceSecuritySensorPollStart;
    }

    public int getDataCollectionFilesSensorPollInterval() {
        return this.mDataCollection.mFilesSensorPollInterval;
    }

    public int getDataCollectionFilesSensorPollStart() {
        return this.mDataCollection.mFilesSensorPollStart;
    }

    public int getDataCollectionLibrariesSensorPollInterval() {
        return this.mDataCollection.mLibrariesSensorPollInterval;
    }

    public int getDataCollectionLibrariesSensorPollStart() {
        return this.mDataCollection.mLibrariesSensorPollStart;
    }

    public int getDataCollectionNetworkingSensorPollInterval() {
        return this.mDataCollection.mNetworkingSensorPollInterval;
    }

    public int getDataCollectionNetworkingSensorPollStart() {
        return this.mDataCollection.mNetworkingSensorPollStart;
    }

    public int getDataCollectionPropertiesSensorPollInterval() {
        return this.mDataCollection.mPropertiesSensorPollInterval;
    }

    public int getDataCollectionPropertiesSensorPollStart() {
        return this.mDataCollection.mPropertiesSensorPollStart;
    }

    public int getDataCollectionThreadsSensorPollInterval() {
        return this.mDataCollection.mThreadsSensorPollInterval;
    }

    public int getDataCollectionThreadsSensorPollStart() {
        return this.mDataCollection.mThreadsSensorPollStart;
    }

    public long getDataCollectionUploadCellularMaxSize() {
        return this.mDataCollection.mUploadCellularMaxSize;
    }

    public int getDataCollectionUploadChannel() {
        return this.mDataCollection.mUploadChannel;
    }

    public int getDataCollectionUploadInterval() {
        return this.mDataCollection.mUploadInterval;
    }

    public long getDataCollectionUploadMaxStorageSize() {
        return this.mDataCollection.mUploadMaxStorageSize;
    }

    public final long getWiFiMaxApkSize() {
        return this.mWifiMaxApkSize;
    }

    public final long getWiFiMonthlyLimit() {
        return this.mWifiMonthlylimit;
    }

    /**
     * The two priority flags are read independently from mApk; nothing here stops both from being
     * true.
     */
    public boolean isApkBlackListPriority() {
        return this.mApk.mApkBlackListPriority;
    }

    public boolean isApkScanningEnabled() {
        return this.mApk.mEnabled;
    }

    public boolean isApkScanningSystemAppsEnabled() {
        return this.mApk.mSystemAppsScanEnabled;
    }

    /**
     * Comes from mApkSideload, not from mApk like the other APK accessors.
     */
    public boolean isApkSideloadEnabled() {
        return this.mApkSideload.mSideloadEnabled;
    }

    public boolean isApkWhiteListPriority() {
        return this.mApk.mApkWhiteListPriority;
    }

    public boolean isCellularUploadEnabled() {
        return this.mCellularUpload;
    }

    public boolean isDataCollectionAnalyticsIdentitySensorEnabled() {
        return this.mDataCollection.mAnalyticsIdentityEnabled;
    }

    public boolean isDataCollectionAppsSensorEnabled() {
        return this.mDataCollection.mAppsSensorEnabled;
    }

    public boolean isDataCollectionBatterySensorEnabled() {
        return this.mDataCollection.mBatterySensorEnabled;
    }

    public boolean isDataCollectionCertificateSensorEnabled() {
        return this.mDataCollection.mCertificateSensorEnabled;
    }

    public boolean isDataCollectionDeviceSecuritySensorEnabled() {
        return this.mDataCollection.mDeviceSecuritySensorEnabled;
    }

    public boolean isDataCollectionEnabled() {
        return this.mDataCollection.mDataCollectionEnabled;
    }

    public boolean isDataCollectionFilesSensorEnabled() {
        return this.mDataCollection.mFilesSensorEnabled;
    }

    public boolean isDataCollectionLibrariesSensorEnabled() {
        return this.mDataCollection.mLibrariesSensorEnabled;
    }

    public boolean isDataCollectionNetworkingSensorEnabled() {
        return this.mDataCollection.mNetworkingSensorEnabled;
    }

    public boolean isDataCollectionPropertiesSensorEnabled() {
        return this.mDataCollection.mPropertiesSensorEnabled;
    }

    public boolean isDataCollectionThreadsSensorEnabled() {
        return this.mDataCollection.mThreadsSensorEnabled;
    }

    /**
     * Despite the is prefix, this returns the long mUploadMaxSize value, not a flag.
     */
    public long isDataCollectionUploadMaxSize() {
        return this.mDataCollection.mUploadMaxSize;
    }

    /**
     * Only the top-level flag. It does not combine nested flags such as mApk.mEnabled or
     * mDataCollection.mDataCollectionEnabled.
     */
    public boolean isEnabled() {
        return this.mEnabled;
    }

    public boolean isMiTMDetectionEnabled() {
        return this.mMiTMDetection.mEnabled;
    }

    public boolean isSafeWiFiEnabled() {
        return this.mSafeWiFi.mEnabled;
    }

    public boolean isWiFiUploadEnabled() {
        return this.mWifiUpload;
    }
}
