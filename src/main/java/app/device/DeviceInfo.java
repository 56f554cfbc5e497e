/*
 * Declares the contract the rest of the program uses to read device, network, telephony, storage,
 * certificate-free policy and system data, together with the plain value holders those calls
 * return. Identity and configuration values come back as strings. Structured snapshots such as
 * CameraInfo, StorageInfo or SubscriptionInfo2 come back as mutable public-field objects, and
 * table, provider and policy queries return raw Cursor results. Calls that declare
 * PermissionDeclinedException can throw it instead of returning a value. addCallback registers a
 * Callback whose invoke() takes no arguments and returns nothing.
 */
package app.device;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import app.config.PermissionDeclinedException;

public interface DeviceInfo {
    void clearState();
    void addCallback(Callback callback);

    NetworkAccess getNetworkAccess();
    boolean isNetworkRoaming();
    boolean isConnected();
    float getScale(int userId);
    boolean isWhitelisted(String packageName);
    boolean isKeyguardSecure();
    boolean isRooted();
    boolean hasFeature(String feature);

    String getSerialNumber();

    String getProperty(String name) throws PermissionDeclinedException;

    String getOsVersion();
    String getDeviceModel();
    String getSalesCode();
    String getDeviceName();
    String getManufacturer();
    String getBrand();
    String getDeviceId();
    String getImei();

    float getDensity();
    Point getScreenSize();
    String getLocale();
    File getCacheDir();

    ParcelFileDescriptor openFileDescriptor2(Uri uri) throws FileNotFoundException;
    InputStream openInputStream(Uri uri) throws FileNotFoundException;

    boolean checkAccess(String permission, String packageName) throws PermissionDeclinedException;

    SystemUpdateInfo getPendingSystemUpdate();
    KeyValue getKeyValue();
    CameraInfo getCameraInfo() throws PermissionDeclinedException;
    BluetoothInfo getBluetoothInfo();
    float getCpuClock();
    Settings getSettings();

    StorageInfo getStorageInfo(long ramThreshold, long internalThreshold, long cardThreshold);
    float batteryLevelPercent(int threshold);

    @SuppressLint("MissingPermission")
    String getPhoneNumber();

    String getUserAgent();
    String getNetworkType();
    android.content.pm.PackageInfo getAppInfo();
    SubscriptionInfo2 getSubscriptionInfo() throws PermissionDeclinedException;

    Subscription createSubscription(long subscriptionId, long networkId, long activeStatus);

    Cursor queryPolicies(String code) throws PermissionDeclinedException;
    String resolveValue(String key, String value) throws PermissionDeclinedException;
    String getLocalizedName(int code);

    Cursor queryTable(String table) throws PermissionDeclinedException;
    Cursor queryProvider(String query) throws PermissionDeclinedException;

    enum NetworkAccess {
        NETWORK_ACCESS_UNCONTROLLED,
        NETWORK_ACCESS_ALLOWED,
        NETWORK_ACCESS_RESTRICTED,
        NETWORK_ACCESS_WHITELISTED
    }

    /**
     * Used by SubscriptionInfo2.networkType, which starts as NETWORK_TYPE_UNKNOWN, so an unfilled
     * instance still has a non-null value.
     */
    enum NetworkType {
        NETWORK_TYPE_UNKNOWN,
        NETWORK_TYPE_CDMA,
        NETWORK_TYPE_GSM
    }

    /**
     * Used by SubscriptionInfo2.phoneType, which starts as PHONE_TYPE_NONE rather than null.
     */
    enum PhoneType {
        PHONE_TYPE_NONE,
        PHONE_TYPE_CDMA,
        PHONE_TYPE_GSM
    }

    /**
     * The callback carries no data, so an implementation that calls invoke() tells the listener
     * only that something happened.
     */
    interface Callback {
        void invoke();
    }

    class SystemUpdateInfo {
        public long receivedTime;
        public boolean pending;
        public int securityState;
    }

    class CameraInfo {
        public boolean backCamera;
        // front camera resolution
        public String title;
        // back camera resolution
        public String description;
        public boolean frontCamera;
    }

    class BluetoothInfo {
        public boolean enabled;
        public String macAddress;
    }

    class Settings {
        /**
         * The string fields start as "0" and level as 0, so an instance nobody filled in reads as
         * zeros and false rather than nulls.
         */
        public boolean enabled;
        public String tag = "0";
        public String label = "0";
        public boolean visible;
        public int level = 0;
    }

    class KeyValue {
        public String key;
        public String value;
    }

    // Sizes in MB as numeric strings
    class StorageInfo {
        /**
         * Every size starts as "0", so a reader parsing these strings gets zero, not a null, when
         * a value was never set.
         */
        public String memcardFree = "0";
        public String memcardSize = "0";
        public String ramFree = "0";
        public String appFreeDataSpace = "0";
        public boolean memcardInserted;
    }

    class Subscription {
        /**
         * All string fields start as "0" and active as false, so a partly filled Subscription
         * never exposes null strings.
         */
        public String subscriptionId = "0";
        public String mcc = "0";
        public String networkId = "0";
        public String operatorId = "0";
        public boolean active = false;
    }

    class SubscriptionInfo2 {
        // Device identifiers
        public String imei;
        public String meid;

        // SIM info
        public String iccid;
        public String simOperator;
        public String imsi;
        public String mobileCountryCode;

        // Network and subscription info
        public String operatorName;
        /**
         * Both enum fields have non-null defaults (UNKNOWN and NONE), so they are never null
         * unless a caller assigns null.
         */
        public NetworkType networkType = NetworkType.NETWORK_TYPE_UNKNOWN;
        public String networkNumeric;
        public String networkHome;
        public String networkCurrent;
        public String subscriptionId;
        public String label;
        public PhoneType phoneType = PhoneType.PHONE_TYPE_NONE;
        public boolean isDefault;

        // Device's phone number
        public String phoneNumber;
        public boolean isNetworkRoaming;

        /**
         * Builds the JSON text by string concatenation, one key per line. Every value, booleans
         * included, is written inside quotes, and a null string field becomes an empty string. For
         * example, isDefault=true with label=null yields "isDefault":"true" and "label":"". Only
         * twelve keys are written; operatorName, simOperator, mobileCountryCode, networkType and
         * phoneType are left out, and the last key has no trailing comma.
         */
        public String toJson() {
            return "{\n" +
                "\"isDefault\":\"" + isDefault + "\",\n" +
                "\"label\":\"" + (label == null ? "" : label) + "\",\n" +
                "\"subscriptionId\":\"" + (subscriptionId == null ? "" : subscriptionId) + "\",\n" +
                "\"device.meid\":\"" + (meid == null ? "" : meid) + "\",\n" +
                "\"device.imei\":\"" + (imei == null ? "" : imei) + "\",\n" +
                "\"device.sim.iccid\":\"" + (iccid == null ? "" : iccid) + "\",\n" +
                "\"device.sim.imsi\":\"" + (imsi == null ? "" : imsi) + "\",\n" +
                "\"device.network.numeric\":\"" + (networkNumeric == null ? "" : networkNumeric) + "\",\n" +
                "\"device.network.home\":\"" + (networkHome == null ? "" : networkHome) + "\",\n" +
                "\"device.sim.phonenumber\":\"" + (phoneNumber == null ? "" : phoneNumber) + "\",\n" +
                "\"device.network.current\":\"" + (networkCurrent == null ? "" : networkCurrent) + "\",\n" +
                "\"device.isNetworkRoaming\":\"" + isNetworkRoaming + "\"\n" +
                '}';
        }
    }
}
