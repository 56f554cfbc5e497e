/*
 * Process-wide singleton that answers device, application package and network questions through
 * private getters. It reads the application context from GTBaseContext, Build fields and system
 * services. Constructing the singleton also constructs a DeviceInfoNetworkStateMonitor, so network
 * listening begins on the first getInstance call. getNetworkType and isWiFiConnected then just
 * read that monitor's cached fields. init hands off to the native initializeDeviceInfo.
 */
package com.solmetro.gd.ndkproxy.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.ndkproxy.util.GTUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

public class GDDeviceInfo {

    private static GDDeviceInfo instance;

    private final DeviceInfoNetworkStateMonitor networkStateMonitor;

    GDDeviceInfo (){
        networkStateMonitor = new DeviceInfoNetworkStateMonitor();
    }

    /**
     * The first call builds the instance, which starts the network monitor. Every later call
     * returns that same object.
     */
    public static GDDeviceInfo getInstance (){
        if(instance == null){
            instance = new GDDeviceInfo();
        }
        return instance;
    }

    private native void initializeDeviceInfo();

    public void init() {
        initializeDeviceInfo();
    }

    private String getTime(){
        return ""; //$NON-NLS-1$
    }

    private String getApplicationSaveDir(){
        return ""; //$NON-NLS-1$
    }

    private String getApplicationCacheDir(){
        return ""; //$NON-NLS-1$
    }

    private String getApplicationDataDir(){
        return ""; //$NON-NLS-1$
    }

    private String getLocalDeviceId(){
        return ""; //$NON-NLS-1$
    }

    private String getClientLocale(){
        return ""; //$NON-NLS-1$
    }

    private String getDeviceLocale(){
        return ""; //$NON-NLS-1$
    }

    private String getMemoryInfo(){
        return ""; //$NON-NLS-1$
    }

    //Internal methods
    private String getClientBundleId(){
        return GTBaseContext.getInstance().getApplicationContext().getPackageName();
    }

    private boolean isSimulator() {return GTUtils.isSimulator();}

    /**
     * Loads the label of this application's own package. A lookup failure is rethrown as an
     * unchecked RuntimeException, so callers see no checked exception.
     */
    private String getNativeBundleDisplayName(){
        PackageManager packageManager = GTBaseContext.getInstance().getApplicationContext().getPackageManager();
        String packageName = GTBaseContext.getInstance().getApplicationContext().getPackageName();
        String appName = null;
        try{
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
        }catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Util library initialization error"); //$NON-NLS-1$
        }

        return appName;
    }

    /**
     * Shared by the version getters; each call queries PackageManager again instead of caching the
     * result.
     */
    private PackageInfo getPackageInfo (){
        PackageManager packageManager = GTBaseContext.getInstance().getApplicationContext().getPackageManager();
        String packageName = GTBaseContext.getInstance().getApplicationContext().getPackageName();
        PackageInfo packageInfo;
        try{
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e){
            throw new RuntimeException ("Util library initialization error"); //$NON-NLS-1$
        }

        return packageInfo;
    }

    private String getNativeBundleVersion (){
        String versionName = getPackageInfo().versionName;
        // A null versionName is turned into "" so this getter never returns null.
        if(versionName == null) versionName  = ""; //$NON-NLS-1$
        return versionName;
    }

    private String getNativeBundleVersionCode (){
        int code = getPackageInfo().versionCode;
        // The integer code is returned as decimal text, so a versionCode of 42 becomes "42".
        return String.valueOf(code);
    }

    private boolean isICCSupported(){
        return false;
    }

    private boolean hasSystemFeature (String feature) {
        PackageManager pm = GTBaseContext.getInstance().getApplicationContext().getPackageManager();
        return pm.hasSystemFeature(feature);
    }

    private String getBuildNumber(){
        return Build.FINGERPRINT;
    }

    private String getClientLibraryType (){
        return "NativeContainer"; //$NON-NLS-1$
    }

    private String getCpuArchitecture() {
        // Reads the JVM os.arch property, which can be null if the property is not set.
        return System.getProperty("os.arch"); //$NON-NLS-1$
    }

    private int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    private String getDeviceModel() {
        // On an emulator the OS release is appended to a fixed prefix, so release "13" gives
        // "emulator-13". Real devices report Build.MODEL.
        if (isSimulator()) {
            return "emulator-" + Build.VERSION.RELEASE; //$NON-NLS-1$
        } else {
            return Build.MODEL;
        }
    }

    private String getDeviceHardware() {
        return Build.DEVICE;
    }

    private String getDeviceName() {
        return "Android Device"; //$NON-NLS-1$
    }

    private String getManufacturerName() {
        return Build.MANUFACTURER;
    }

    private String getSystemName() {
        return "Android"; //$NON-NLS-1$
    }

    private String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getSecurityPatch() {
        return Build.VERSION.SECURITY_PATCH;
    }

    /**
     * Returns the monitor's cached transport name, which stays "" until an active-network
     * broadcast sets it.
     */
    private String getNetworkType(){
        return networkStateMonitor.getConnectionType();
    }

    private boolean isWiFiConnected(){
        return networkStateMonitor.isWiFiConnected();
    }

    /**
     * Tries the SIM operator name first. If that is null or empty and the device is not roaming,
     * it falls back to the network operator name. While roaming the SIM name is kept even when
     * empty, and a final null becomes "".
     */
    private String getNetworkCarrier(){
        TelephonyManager tm = (TelephonyManager) GTBaseContext.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getSimOperatorName();
        if(networkOperator == null || networkOperator.length() == 0) {
            if (!tm.isNetworkRoaming()) {
                networkOperator = tm.getNetworkOperatorName();
            }
        }
        return (networkOperator!=null) ? networkOperator : ""; //$NON-NLS-1$
    }

    /**
     * Formats epoch milliseconds as a medium-style localized date in the first configured app
     * locale. The date is taken in UTC, so an instant just before UTC midnight formats as that UTC
     * day even where local time has already passed midnight.
     */
    private String getLocalizedFormattedMonthDate(long epoch) {
        Locale locale = GTBaseContext.getInstance().getApplicationContext().getResources().getConfiguration().getLocales().get(0);
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale);
        return Instant.ofEpochMilli(epoch).atZone(ZoneId.from(ZoneOffset.UTC)).toLocalDate().format(formatter);
    }
}
