package deviceinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.config.PermissionDeclinedException;
import app.device.DeviceInfo;
import com.garrobex.emalib.util.StorageType;
import util.SystemProperties;

/**
 * Answers the device questions from Android's own managers, Build and settings. Identifiers that
 * need the phone-state permission come back null when it is not granted, except the subscription
 * info, which reports the missing permission.
 */
public class DeviceInfoImpl implements DeviceInfo {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};
    protected final Context context;
    private final List<Callback> callbacks = new ArrayList<>();
    private BroadcastReceiver dataSaverReceiver;

    public DeviceInfoImpl(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void clearState() {
        callbacks.clear();
        if (dataSaverReceiver != null) {
            context.unregisterReceiver(dataSaverReceiver);
            dataSaverReceiver = null;
        }
    }

    /** Callbacks run on every data saver change, until clearState. */
    @Override
    public synchronized void addCallback(Callback callback) {
        callbacks.add(callback);
        if (dataSaverReceiver == null) {
            dataSaverReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    List<Callback> snapshot;
                    synchronized (DeviceInfoImpl.this) {
                        snapshot = new ArrayList<>(callbacks);
                    }
                    for (Callback each : snapshot) {
                        each.invoke();
                    }
                }
            };
            context.registerReceiver(dataSaverReceiver,
                    new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
        }
    }

    /** Data saver only applies on a metered network; elsewhere access is uncontrolled. */
    @Override
    public NetworkAccess getNetworkAccess() {
        ConnectivityManager manager = getConnectivityManager();
        if (!manager.isActiveNetworkMetered()) {
            return NetworkAccess.NETWORK_ACCESS_UNCONTROLLED;
        }
        switch (manager.getRestrictBackgroundStatus()) {
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                return NetworkAccess.NETWORK_ACCESS_RESTRICTED;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                return NetworkAccess.NETWORK_ACCESS_WHITELISTED;
            default:
                return NetworkAccess.NETWORK_ACCESS_ALLOWED;
        }
    }

    @Override
    public boolean isNetworkRoaming() {
        return getTelephonyManager().isNetworkRoaming();
    }

    @Override
    public boolean isConnected() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The user's font scale; the configuration is the current user's. */
    @Override
    public float getScale(int userId) {
        return context.getResources().getConfiguration().fontScale;
    }

    /** Whether the package is exempt from battery optimisation. */
    @Override
    public boolean isWhitelisted(String packageName) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(packageName);
    }

    @Override
    public boolean isKeyguardSecure() {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
    }

    @Override
    public boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Override
    public String getSerialNumber() {
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public String getProperty(String name) throws PermissionDeclinedException {
        return new SystemProperties().get(name);
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    /** Samsung keeps the carrier's sales code in ro.csc.sales_code. */
    @Override
    public String getSalesCode() {
        return new SystemProperties().get("ro.csc.sales_code");
    }

    @Override
    public String getDeviceName() {
        String name = android.provider.Settings.Global.getString(context.getContentResolver(), android.provider.Settings.Global.DEVICE_NAME);
        return name != null ? name : Build.MODEL;
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getBrand() {
        return Build.BRAND;
    }

    @SuppressLint("HardwareIds")
    @Override
    public String getDeviceId() {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Override
    public String getImei() {
        try {
            return getTelephonyManager().getImei();
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public float getDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    @Override
    public Point getScreenSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public String getLocale() {
        return Locale.getDefault().toString();
    }

    @Override
    public File getCacheDir() {
        return context.getCacheDir();
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor2(Uri uri) throws FileNotFoundException {
        return context.getContentResolver().openFileDescriptor(uri, "r");
    }

    @Override
    public InputStream openInputStream(Uri uri) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(uri);
    }

    @Override
    public boolean checkAccess(String permission, String packageName) throws PermissionDeclinedException {
        return context.getPackageManager().checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
    }

    /** Nothing on the device backs these four; each call gives a fresh, empty value. */
    @Override
    public SystemUpdateInfo getPendingSystemUpdate() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        android.app.admin.SystemUpdateInfo pending;
        try {
            pending = dpm.getPendingSystemUpdate(new ComponentName(context,
                    "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        } catch (SecurityException e) {
            // Only a device or profile owner may read it.
            return null;
        }
        if (pending == null) {
            return null;
        }
        SystemUpdateInfo info = new SystemUpdateInfo();
        info.pending = true;
        info.receivedTime = pending.getReceivedTime();
        info.securityState = pending.getSecurityPatchState();
        return info;
    }

    @Override
    public boolean hasFeature(String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    @Override
    public KeyValue getKeyValue() {
        return new KeyValue();
    }

    /** Needs the camera permission; each camera's resolution is its sensor's active array, "WxH". */
    @Override
    public CameraInfo getCameraInfo() throws PermissionDeclinedException {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new PermissionDeclinedException("Camera permission not granted", Manifest.permission.CAMERA, false);
        }
        CameraInfo info = new CameraInfo();
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Rect size = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                String resolution = size == null ? null : size.width() + "x" + size.height();
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK && !info.backCamera) {
                    info.backCamera = true;
                    info.description = resolution;
                } else if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT && !info.frontCamera) {
                    info.frontCamera = true;
                    info.title = resolution;
                }
            }
        } catch (CameraAccessException e) {
            throw new PermissionDeclinedException(e.getMessage(), Manifest.permission.CAMERA, false);
        }
        return info;
    }

    @SuppressLint("MissingPermission")
    @Override
    public BluetoothInfo getBluetoothInfo() {
        BluetoothInfo info = new BluetoothInfo();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            info.enabled = adapter != null && adapter.isEnabled();
            info.macAddress = info.enabled ? adapter.getAddress() : null;
        } catch (SecurityException e) {
            info.macAddress = null;
        }
        return info;
    }

    /** The first CPU's highest clock in MHz, from cpufreq; 0 when the kernel does not report it. */
    @Override
    public float getCpuClock() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            return Long.parseLong(reader.readLine().trim()) / 1000f;
        } catch (IOException | NumberFormatException | NullPointerException e) {
            return 0f;
        }
    }

    @Override
    public Settings getSettings() {
        return new Settings();
    }

    @Override
    public StorageInfo getStorageInfo(long ramThreshold, long internalThreshold, long cardThreshold) {
        // A threshold the server did not set (0) takes StorageType's default.
        ramThreshold = ramThreshold > 0 ? ramThreshold : StorageType.DEFAULT_RAM_THRESHOLD;
        internalThreshold = internalThreshold > 0 ? internalThreshold : StorageType.DEFAULT_THRESHOLD;
        cardThreshold = cardThreshold > 0 ? cardThreshold : StorageType.DEFAULT_THRESHOLD;
        StorageInfo info = new StorageInfo();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        info.ramFree = StorageType.RAM.toMbString(memoryInfo.availMem, ramThreshold);
        info.appFreeDataSpace = StorageType.INTERNAL.toMbString(
                new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes(), internalThreshold);
        info.memcardInserted = Environment.isExternalStorageRemovable()
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (info.memcardInserted) {
            StatFs card = new StatFs(Environment.getExternalStorageDirectory().getPath());
            info.memcardFree = StorageType.CARD.toMbString(card.getAvailableBytes(), cardThreshold);
            info.memcardSize = StorageType.CARD.toMbString(card.getTotalBytes(), cardThreshold);
        }
        return info;
    }

    /** The charge in percent, rounded down to a multiple of the threshold when one is set. */
    @Override
    public float batteryLevelPercent(int threshold) {
        int level = ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        return threshold > 0 ? level - level % threshold : level;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Override
    public String getPhoneNumber() {
        try {
            return util.PlatformCompat.getPhoneNumber(getTelephonyManager());
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public String getUserAgent() {
        return System.getProperty("http.agent");
    }

    /** The active network's type name, such as WIFI or MOBILE; null when offline. */
    @Override
    public String getNetworkType() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null ? info.getTypeName() : null;
    }

    @Override
    public android.content.pm.PackageInfo getAppInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Override
    public SubscriptionInfo2 getSubscriptionInfo() throws PermissionDeclinedException {
        TelephonyManager telephony = getTelephonyManager();
        SubscriptionInfo2 info = new SubscriptionInfo2();
        try {
            info.imei = telephony.getImei();
            info.meid = telephony.getMeid();
            info.iccid = telephony.getSimSerialNumber();
            info.imsi = telephony.getSubscriberId();
            info.phoneNumber = telephony.getLine1Number();
        } catch (SecurityException e) {
            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                throw new PermissionDeclinedException(e.getMessage(), "android.permission.READ_PHONE_STATE", true);
            }
        }
        info.simOperator = telephony.getSimOperator();
        // The operator code is the MCC (three digits) followed by the MNC.
        if (info.simOperator != null && info.simOperator.length() >= 3) {
            info.mobileCountryCode = info.simOperator.substring(0, 3);
        }
        info.operatorName = telephony.getSimOperatorName();
        info.networkNumeric = telephony.getNetworkOperator();
        info.networkHome = telephony.getSimOperatorName();
        info.networkCurrent = telephony.getNetworkOperatorName();
        info.isNetworkRoaming = telephony.isNetworkRoaming();
        switch (telephony.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_GSM:
                info.phoneType = PhoneType.PHONE_TYPE_GSM;
                info.networkType = NetworkType.NETWORK_TYPE_GSM;
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                info.phoneType = PhoneType.PHONE_TYPE_CDMA;
                info.networkType = NetworkType.NETWORK_TYPE_CDMA;
                break;
        }
        return info;
    }

    @Override
    public Subscription createSubscription(long subscriptionId, long networkId, long activeStatus) {
        Subscription subscription = new Subscription();
        subscription.subscriptionId = String.valueOf(subscriptionId);
        subscription.networkId = String.valueOf(networkId);
        subscription.active = activeStatus != 0;
        String simOperator = getTelephonyManager().getSimOperator();
        if (simOperator != null && simOperator.length() >= 3) {
            subscription.mcc = simOperator.substring(0, 3);
            subscription.operatorId = simOperator.substring(3);
        }
        return subscription;
    }

    /** Rows of the settings table whose name is the code. */
    @Override
    public Cursor queryPolicies(String code) throws PermissionDeclinedException {
        try {
            return context.getContentResolver().query(android.provider.Settings.Global.CONTENT_URI, null, "name=?", new String[]{code}, null);
        } catch (SecurityException e) {
            throw new PermissionDeclinedException(e.getMessage(), null, false);
        }
    }

    /** The secure setting named key, or value when it is not set. */
    @Override
    public String resolveValue(String key, String value) throws PermissionDeclinedException {
        String setting = android.provider.Settings.Secure.getString(context.getContentResolver(), key);
        return setting != null ? setting : value;
    }

    @Override
    public String getLocalizedName(int code) {
        return context.getString(code);
    }

    /** All rows of one settings table (system, secure or global). */
    @Override
    public Cursor queryTable(String table) throws PermissionDeclinedException {
        return queryProvider("content://settings/" + table);
    }

    @Override
    public Cursor queryProvider(String query) throws PermissionDeclinedException {
        try {
            return context.getContentResolver().query(Uri.parse(query), null, null, null, null);
        } catch (SecurityException e) {
            throw new PermissionDeclinedException(e.getMessage(), null, false);
        }
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
