package app.knox.policy;

import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.application.AppControlInfo;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.List;

/**
 * Logs each Knox ApplicationPolicy call: enabling and disabling applications, the package black and white
 * lists, and package registration. Results pass straight through.
 */
public class ApplicationPolicyWrapper extends KnoxPolicyWrapper {

    private final ApplicationPolicy applicationPolicy;

    public ApplicationPolicyWrapper(ApplicationPolicy applicationPolicy) {
        this.applicationPolicy = applicationPolicy;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_ApplicationPolicy.";
    }

    public boolean isAdminActivationPrevented() {
        logCall("isAdminActivationPrevented()");
        return applicationPolicy.isAdminActivationPrevented();
    }

    public boolean setAdminActivationPrevented(boolean prevented) {
        logCall("setAdminActivationPrevented. " + prevented);
        return applicationPolicy.setAdminActivationPrevented(prevented);
    }

    public boolean setEnableApplication(String packageName) {
        logCall("setEnableApplication. " + packageName);
        return applicationPolicy.setEnableApplication(packageName);
    }

    public boolean setDisableApplication(String packageName) {
        logCall("setDisableApplication. " + packageName);
        return applicationPolicy.setDisableApplication(packageName);
    }

    public boolean getApplicationStateEnabled(String packageName) {
        logCall("getApplicationStateEnabled. " + packageName);
        return applicationPolicy.getApplicationStateEnabled(packageName);
    }

    public boolean isApplicationInstalled(String packageName) {
        logCall("isApplicationInstalled. " + packageName);
        return applicationPolicy.isApplicationInstalled(packageName);
    }

    public boolean installPackage(String apkFilePath, String packageName, boolean installOnSdCard) {
        logCall("installApplication. " + packageName + ", " + installOnSdCard);
        return applicationPolicy.installApplication(apkFilePath, installOnSdCard);
    }

    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        logCall("uninstallApplication. " + packageName + ", " + keepDataAndCache);
        return applicationPolicy.uninstallApplication(packageName, keepDataAndCache);
    }

    public boolean addAppPackageNameToBlackList(String packageName) {
        logCall("addAppPackageNameToBlackList. " + packageName);
        return applicationPolicy.addAppPackageNameToBlackList(packageName);
    }

    public boolean removeAppPackageNameFromBlackList(String packageName) {
        logCall("removeAppPackageNameFromBlackList. " + packageName);
        return applicationPolicy.removeAppPackageNameFromBlackList(packageName);
    }

    public List<AppControlInfo> getAppPackageNamesAllWhiteLists2() {
        logCall("getAppPackageNamesAllWhiteLists()");
        return applicationPolicy.getAppPackageNamesAllWhiteLists();
    }

    public List<AppControlInfo> getAppPackageNamesAllBlackLists2() {
        logCall("getAppPackageNamesAllBlackLists()");
        return applicationPolicy.getAppPackageNamesAllBlackLists();
    }

    public String[] setAppPackagesAllowed(String[] packageNames, boolean allowed) {
        logCall("setApplicationStateList. " + allowed);
        return applicationPolicy.setApplicationStateList(packageNames, allowed);
    }

    public void enableAndroidMarket2() {
        logCall("enableAndroidMarket()");
        applicationPolicy.enableAndroidMarket();
    }

    public void disableAndroidMarket2() {
        logCall("disableAndroidMarket()");
        applicationPolicy.disableAndroidMarket();
    }

    public void registerPackage(String packageName) {
        logCall("registerPackage. " + packageName);
        applicationPolicy.registerPackage(packageName);
    }

    public void addPackage(String packageName) {
        logCall("addPackage. " + packageName);
        applicationPolicy.addPackage(packageName);
    }

    public void removePackage(String packageName) {
        logCall("removePackage. " + packageName);
        applicationPolicy.removePackage(packageName);
    }

    public void blockPackage(String packageName) {
        logCall("blockPackage. " + packageName);
        applicationPolicy.blockPackage(packageName);
    }

    public void onMessage(String key, String value) {
        logCall("onMessage. " + key + ", " + value);
        applicationPolicy.onMessage(key, value);
    }

    public boolean addBatteryOptimizationWhiteListPackage(AppIdentity identity) {
        logCall("addPackageToBatteryOptimizationWhiteList. " + identity.getPackageName());
        return applicationPolicy.addPackageToBatteryOptimizationWhiteList(identity);
    }

    public int setAfWProxy(boolean enable, AppIdentity identity, Bundle proxyData) {
        logCall("setAfWProxy. " + enable + ", " + identity.getPackageName());
        return applicationPolicy.setAfWProxy(enable, identity, proxyData);
    }

    public boolean addHomeShortcut(String packageName, String homePackageName) {
        logCall("addHomeShortcut. " + packageName + ", " + homePackageName);
        return applicationPolicy.addHomeShortcut(packageName, homePackageName);
    }

    public boolean deleteHomeShortcut(String packageName, String homePackageName) {
        logCall("deleteHomeShortcut. " + packageName + ", " + homePackageName);
        return applicationPolicy.deleteHomeShortcut(packageName, homePackageName);
    }

    public boolean setApplicationInstallationMode(int mode) {
        logCall("setApplicationInstallationMode. " + mode);
        return applicationPolicy.setApplicationInstallationMode(mode);
    }

    public boolean installApplication(String packageName) {
        logCall("installApplication. " + packageName);
        return applicationPolicy.installApplication(packageName);
    }

    public String getApplicationName(String packageName) {
        logCall("getApplicationName. " + packageName);
        return applicationPolicy.getApplicationName(packageName);
    }

    public String getApplicationChecksum(String packageName) {
        logCall("getApplicationVersion. " + packageName);
        return applicationPolicy.getApplicationVersion(packageName);
    }

    public int getApplicationVersionCode(String packageName) {
        logCall("getApplicationVersionCode. " + packageName);
        return applicationPolicy.getApplicationVersionCode(packageName);
    }

    public String[] getAllPackageNames() {
        logCall("getInstalledApplicationsIDList()");
        return applicationPolicy.getInstalledApplicationsIDList();
    }

    public boolean blockNotifications(List<String> packageNames) {
        logCall("addPackagesToNotificationBlackList. " + packageNames);
        return applicationPolicy.addPackagesToNotificationBlackList(packageNames);
    }

    public void sendCommand(android.content.ComponentName admin, String packageName, Bundle settings) {
        logCall("setApplicationRestrictions. " + packageName);
        applicationPolicy.setApplicationRestrictions(admin, packageName, settings);
    }
}
