package com.samsung.android.knox.container;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Stand-in for the Samsung Knox SDK's ContainerConfigurationPolicy on a device that has no Knox: the packages
// allowed to install into the container, each admin's cross-profile intent filters, and the container's
// external storage switch and the packages allowed to use external storage, the container's Bluetooth, NFC, USB
// access, contact sharing, secure keypad and multifactor switches and its blocked apps are kept in memory.
public class ContainerConfigurationPolicy {

    private final Set<String> installWhiteList = new HashSet<>();
    private final Map<ComponentName, List<IntentFilter>> crossProfileFilters = new HashMap<>();
    private final Set<String> externalStorageWhiteList = new LinkedHashSet<>();
    private boolean externalStorageEnabled = true;
    private final Set<String> blockedApps = new HashSet<>();
    private boolean bluetoothEnabled = true;
    private boolean nfcEnabled = true;
    private boolean usbAccessEnabled = true;
    private boolean contactsSharingEnabled;
    private boolean secureKeypadEnabled;
    private boolean multifactorAuthenticationEnforced;

    public boolean addPackageToInstallWhiteList(String packageName) {
        installWhiteList.add(packageName);
        return true;
    }

    public boolean resetPassword() {
        // No container password is kept here, so the reset has nothing to clear and succeeds.
        return true;
    }

    public boolean clearCrossProfileIntentFilters(ComponentName admin) {
        crossProfileFilters.remove(admin);
        return true;
    }

    public boolean addCrossProfileIntentFilter(ComponentName admin, IntentFilter filter, int flags) {
        List<IntentFilter> filters = crossProfileFilters.get(admin);
        if (filters == null) {
            filters = new ArrayList<>();
            crossProfileFilters.put(admin, filters);
        }
        filters.add(filter);
        return true;
    }

    public boolean enableExternalStorage(boolean enable) {
        externalStorageEnabled = enable;
        return true;
    }

    public boolean isExternalStorageEnabled() {
        return externalStorageEnabled;
    }

    public List<String> getExternalStorageWhiteListPackages() {
        return new ArrayList<>(externalStorageWhiteList);
    }

    public boolean addExternalStoragePackage(String packageName, Signature[] signatures) {
        externalStorageWhiteList.add(packageName);
        return true;
    }

    public boolean removeExternalStoragePackage(String packageName) {
        return externalStorageWhiteList.remove(packageName);
    }

    public boolean clearExternalStorageWhitelist() {
        externalStorageWhiteList.clear();
        return true;
    }

    public boolean enableBluetooth(boolean enable, Bundle data) {
        bluetoothEnabled = enable;
        return true;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothEnabled;
    }

    public boolean enableNFC(boolean enable, Bundle data) {
        nfcEnabled = enable;
        return true;
    }

    public boolean isNFCEnabled() {
        return nfcEnabled;
    }

    public boolean enableUsbAccess(boolean enable, Bundle data) {
        usbAccessEnabled = enable;
        return true;
    }

    public boolean isUsbAccessEnabled() {
        return usbAccessEnabled;
    }

    public boolean setContactsSharingEnabled(boolean enable) {
        contactsSharingEnabled = enable;
        return true;
    }

    public boolean isContactsSharingEnabled() {
        return contactsSharingEnabled;
    }

    public boolean setUseSecureKeypad(boolean enable) {
        secureKeypadEnabled = enable;
        return true;
    }

    public boolean isUseSecureKeypadEnabled() {
        return secureKeypadEnabled;
    }

    public boolean enforceMultifactorAuthentication(boolean enforce) {
        multifactorAuthenticationEnforced = enforce;
        return true;
    }

    public boolean isMultifactorAuthenticationEnforced() {
        return multifactorAuthenticationEnforced;
    }

    public boolean blockApp(String packageName) {
        blockedApps.add(packageName);
        return true;
    }

    public boolean unblockApp(String packageName) {
        return blockedApps.remove(packageName);
    }
}
