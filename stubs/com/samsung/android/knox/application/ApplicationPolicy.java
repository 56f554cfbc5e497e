package com.samsung.android.knox.application;

import android.content.ComponentName;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Stand-in for the Samsung Knox SDK's ApplicationPolicy on a device that has no Knox: the admin's package black
// and white lists, the disabled, registered and blocked packages are kept in memory and read back. Nothing is
// installed, so no package reports as installed.
public class ApplicationPolicy {

    private final Set<String> blackList = new LinkedHashSet<>();
    private final Set<String> whiteList = new LinkedHashSet<>();
    private final Set<String> disabled = new HashSet<>();
    private final Set<String> registered = new HashSet<>();
    private final Set<String> blocked = new HashSet<>();
    private final Set<String> batteryOptimizationWhiteList = new HashSet<>();
    private final Set<String> afwProxyPackages = new HashSet<>();
    private final String adminPackageName;
    private boolean adminActivationPrevented;
    private final Set<String> homeShortcuts = new LinkedHashSet<>();
    private final Set<String> notificationBlackList = new LinkedHashSet<>();
    private final Map<String, Bundle> applicationRestrictions = new HashMap<>();

    public ApplicationPolicy(String adminPackageName) {
        this.adminPackageName = adminPackageName;
    }

    public boolean isAdminActivationPrevented() {
        return adminActivationPrevented;
    }

    public boolean setAdminActivationPrevented(boolean prevented) {
        adminActivationPrevented = prevented;
        return true;
    }

    public boolean setEnableApplication(String packageName) {
        disabled.remove(packageName);
        return true;
    }

    public boolean setDisableApplication(String packageName) {
        disabled.add(packageName);
        return true;
    }

    public boolean getApplicationStateEnabled(String packageName) {
        return !disabled.contains(packageName);
    }

    public boolean isApplicationInstalled(String packageName) {
        return false;
    }

    /** True also when the package is on the list already, as the callers that add ".*" again expect. */
    public boolean addAppPackageNameToBlackList(String packageName) {
        blackList.add(packageName);
        return true;
    }

    public boolean removeAppPackageNameFromBlackList(String packageName) {
        return blackList.remove(packageName);
    }

    /** True also when the package is on the list already, as provisioning's repeated Play Store add expects. */
    public boolean addAppPackageNameToWhiteList(String packageName) {
        whiteList.add(packageName);
        return true;
    }

    public List<AppControlInfo> getAppPackageNamesAllBlackLists() {
        return controlInfo(blackList);
    }

    public List<AppControlInfo> getAppPackageNamesAllWhiteLists() {
        return controlInfo(whiteList);
    }

    private List<AppControlInfo> controlInfo(Set<String> packages) {
        if (packages.isEmpty()) {
            return Collections.emptyList();
        }
        AppControlInfo info = new AppControlInfo();
        info.adminPackageName = adminPackageName;
        info.entries = new ArrayList<>(packages);
        return Collections.singletonList(info);
    }

    /** Registers a package with the policy, unblocking it. */
    public void registerPackage(String packageName) {
        registered.add(packageName);
        blocked.remove(packageName);
    }

    public void addPackage(String packageName) {
        registerPackage(packageName);
    }

    public void removePackage(String packageName) {
        registered.remove(packageName);
    }

    public void blockPackage(String packageName) {
        blocked.add(packageName);
        registered.remove(packageName);
    }

    public void enableAndroidMarket() {
        disabled.remove("com.android.vending");
    }

    /** Enables or disables each package; the result names the packages whose state was changed. */
    public String[] setApplicationStateList(String[] packageNames, boolean enable) {
        List<String> changed = new ArrayList<>();
        for (String packageName : packageNames) {
            if (enable ? disabled.remove(packageName) : disabled.add(packageName)) {
                changed.add(packageName);
            }
        }
        return changed.toArray(new String[0]);
    }

    public void disableAndroidMarket() {
        disabled.add("com.android.vending");
    }

    /** A policy message with no application rule behind it on a device without Knox: ignored. */
    public void onMessage(String key, String value) {
    }

    public boolean addPackageToBatteryOptimizationWhiteList(AppIdentity identity) {
        return batteryOptimizationWhiteList.add(identity.getPackageName());
    }

    /** Returns 0 when the proxy setting was taken. */
    public int setAfWProxy(boolean enable, AppIdentity identity, Bundle proxyData) {
        if (enable) {
            afwProxyPackages.add(identity.getPackageName());
        } else {
            afwProxyPackages.remove(identity.getPackageName());
        }
        return 0;
    }

    /**
     * A device without Knox installs nothing silently: false.
     */
    public boolean installApplication(String apkFilePath, boolean installOnSdCard) {
        return false;
    }

    /**
     * Nothing is installed on a device without Knox, so there is nothing to uninstall: false.
     */
    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        return false;
    }

    /**
     * Grant (type 1) or revoke runtime permissions of a package. A device without Knox grants nothing:
     * returns -1, so the caller takes its refusal path.
     */
    public int applyRuntimePermissions(AppIdentity identity, List<String> permissions, int type) {
        return -1;
    }

    /**
     * Home screen shortcuts of the given launcher, kept per launcher package.
     */
    public boolean addHomeShortcut(String packageName, String homePackageName) {
        homeShortcuts.add(homePackageName + "/" + packageName);
        return true;
    }

    public boolean deleteHomeShortcut(String packageName, String homePackageName) {
        return homeShortcuts.remove(homePackageName + "/" + packageName);
    }

    /**
     * No installer to switch on a device without Knox: the mode is accepted.
     */
    public boolean setApplicationInstallationMode(int mode) {
        return true;
    }

    /**
     * Installs into this space an app that another space already holds. A device without Knox has no
     * other space: false.
     */
    public boolean installApplication(String packageName) {
        return false;
    }

    /** Nothing is installed, so there is no name to read: null. */
    public String getApplicationName(String packageName) {
        return null;
    }

    /** Nothing is installed, so there is no version to read: null. */
    public String getApplicationVersion(String packageName) {
        return null;
    }

    /** Nothing is installed, so there is no version code to read: 0. */
    public int getApplicationVersionCode(String packageName) {
        return 0;
    }

    /** Nothing is installed: no package names. */
    public String[] getInstalledApplicationsIDList() {
        return new String[0];
    }

    public boolean addPackagesToNotificationBlackList(List<String> packageNames) {
        notificationBlackList.addAll(packageNames);
        return true;
    }

    /** The settings are kept per package, the last ones given replacing earlier ones. */
    public void setApplicationRestrictions(ComponentName admin, String packageName, Bundle settings) {
        applicationRestrictions.put(packageName, settings);
    }
}
