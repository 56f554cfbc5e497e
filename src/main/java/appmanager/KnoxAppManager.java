/*
 * Manages apps through a Knox ApplicationPolicy fetched once in the constructor and wrapped in
 * ApplicationPolicyWrapper. The same wrapper is shared with a WhitelistManager, so both work on
 * one policy. Most overrides turn an ApplicationHandler request into one or two wrapper calls,
 * checking presence and enabled state before they enable or disable a package. Install and
 * uninstall split on isMarketApplication: market apps can go through ApplicationInstaller with the
 * ActivityLauncher, the rest go through the policy, and a false result becomes an
 * ApplicationException. getRestrictions and getPolicy expose the shared objects to other managers.
 */
package appmanager;

import android.content.Context;

import com.garrobex.ema.service.platform.common.applications.ApplicationHandler;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.application.ApplicationPolicy;

import app.knox.policy.ApplicationPolicyWrapper;
import app.knox.policy.DeviceManagerWrapper;
import app.config.ActivityLauncher;
import app.config.AppResources;
import logging.ReportLogger;

import java.util.Collections;
import java.util.List;

public class KnoxAppManager extends ApplicationHandler {

    private final ApplicationPolicyWrapper policy;
    private final WhitelistManager restrictions;
    private final ActivityLauncher activityLauncher;

    public KnoxAppManager(Context vpnContext, AppResources appResources, ActivityLauncher activityLauncher)
            throws ApplicationException {
        super(vpnContext, appResources);

        DeviceManagerWrapper manager = new DeviceManagerWrapper(vpnContext);
        ApplicationPolicy appPolicy = manager.getApplicationPolicy();
        // Construction fails with ApplicationException when no application policy comes back, so
        // every instance holds a non-null wrapped policy.
        if (appPolicy == null) {
            throw new ApplicationException("Cannot retrieve device application policy instance", new String[0]);
        }

        this.policy = new ApplicationPolicyWrapper(appPolicy);
        // The WhitelistManager gets this same wrapper, so its list queries see the changes this
        // class makes.
        this.restrictions = new WhitelistManager(vpnContext, this.policy);
        this.activityLauncher = activityLauncher;
    }

    @Override
    public void disableApp(final String packageName) {
        try {
            if (false) {
                throw (ApplicationException) null;
            }
            // Only packages that isAppPresent reports are disabled. Passing true makes
            // WhitelistManager skip its whitelist check.
            if (isAppPresent(packageName, false)) {
                restrictions.disableApp(packageName, true);
            }
        } catch (final ApplicationException exception) {
            // Failures are logged at warning level and not rethrown, so callers never see an
            // exception from this method.
            logger.logError(ReportLogger.warningLevel, KnoxAppManager.class,
                    "Unable to disable " + packageName + " on personal side", exception);
        }
    }

    @Override
    public void setBatteryOptimization(final String packageName)
    {
        AppIdentity appIdentity = new AppIdentity();
        appIdentity.setPackageName(packageName);
        // The AppIdentity carries only the package name.
        policy.addBatteryOptimizationWhiteListPackage(appIdentity);

        logger.log(ReportLogger.infoLevel, KnoxAppManager.class,
                "Applied battery optimization for " + packageName);
    }

    @Override
    public boolean isAppAllowed(final String packageName, boolean isMDM) {
        return false;
    }

    @Override
    public void applyPolicy(final ApplicationEntry appInfo) throws ApplicationException {
        // Running apps are passed to addPackage before any install step.
        if (appInfo.isRunning()) {
            policy.addPackage(appInfo.getApplicationId());
        }
        // Market apps go to ApplicationInstaller with the launcher. Other apps are installed by
        // the policy from getFilePath, with isSelected as the third argument.
        if (appInfo.isMarketApplication()) {
            ApplicationInstaller.install(this.activityLauncher, appInfo);
        } else {
            final boolean result = policy.installPackage(appInfo.getFilePath(), appInfo.getApplicationId(),
                    appInfo.isSelected());
            // A false result becomes an ApplicationException whose only argument is the
            // application id.
            if (!result) {
                throw new ApplicationException("Failed to install application " + appInfo.getApplicationId(),
                        new String[] { appInfo.getApplicationId() });
            }
        }
    }

    @Override
    public void disableRestrictedApp(String packageName) {
        // The package is registered with the policy before the checks, whether or not it ends up
        // disabled.
        policy.registerPackage(packageName);
        if (isAppPresent(packageName, false) && policy.getApplicationStateEnabled(packageName)) {
            // The package is disabled only if it is present, currently enabled and matches one of
            // this app's own blacklist entries. For example, the entry "com.example.*" matches
            // "com.example.game" as a lower-case regex.
            List<String> adminAppEntries = restrictions.getAdminAppEntries(policy);
            if (restrictions.matchesPattern(packageName, adminAppEntries)) {
                logger.log(ReportLogger.infoLevel, KnoxAppManager.class,
                        "Disabling " + packageName + " application (Standard) as it's in the restricted app list");
                policy.setDisableApplication(packageName);
            }
        }
    }

    @Override
    public void enableApp(String packageName) {
        try {
            if (false) {
                throw (ApplicationException) null;
            }
            if (isAppPresent(packageName, false)) {
                // For a present package this asks the policy to enable it; warnIfNotInstalled logs
                // only when enabling returns false.
                restrictions.warnIfNotInstalled(packageName);
            }
        } catch (final ApplicationException exception) {
            logger.logError(ReportLogger.warningLevel, KnoxAppManager.class,
                    "Unable to enable " + packageName + " on personal side", exception);
        }
    }

    @Override
    public void clearCache(final String packageName) {
        policy.addPackage(packageName);
    }

    public WhitelistManager getRestrictions() {
        return restrictions;
    }

    public ApplicationPolicyWrapper getPolicy() {
        return policy;
    }

    @Override
    public void removeApp(String packageName) {
        // The package is removed from the policy first. If it is present but disabled, it is then
        // re-enabled, the reverse of disableRestrictedApp.
        policy.removePackage(packageName);
        if (isAppPresent(packageName, false) && !policy.getApplicationStateEnabled(packageName)) {
            logger.log(ReportLogger.infoLevel, KnoxAppManager.class, "Enabling " + packageName + " application (Standard)");
            policy.setEnableApplication(packageName);
        }
    }

    public void uninstallApp(ApplicationEntry appInfo, boolean isAdmin) throws ApplicationException {
        // The package is blocked before any uninstall attempt, so the block stays even if the
        // uninstall then throws.
        policy.blockPackage(appInfo.getApplicationId());
        // Market apps use ApplicationInstaller only when isAdmin is true. Otherwise they, like all
        // non-market apps, go through uninstallApplication with false, and a false result throws.
        // The second check tests the opposite condition, so only one branch runs per call.
        if (appInfo.isMarketApplication()) {
            if (isAdmin) {
                ApplicationInstaller.uninstall(this.activityLauncher, appInfo, true);
            }
            else {
                boolean result = policy.uninstallApplication(appInfo.getApplicationId(), false);
                if (!result) {
                    throw new ApplicationException("Failed to uninstall application " + appInfo.getApplicationId(), new String[] {});
                }
            }
        }
        if (!appInfo.isMarketApplication()) {
            boolean result = policy.uninstallApplication(appInfo.getApplicationId(), false);
            if (!result) {
                throw new ApplicationException("Failed to uninstall application " + appInfo.getApplicationId(), new String[] {});
            }
        }
    }

    @Override
    public boolean isInstallBlocked(ApplicationEntry appInfo) {
        // Install counts as blocked for every non-market app and never for a market app.
        return !appInfo.isMarketApplication();
    }

    @Override
    public void blockApp(String packageName) {
        policy.blockPackage(packageName);
    }

    @Override
    public void updateAppRules(List<String> blockList, List<String> allowList, List<String> restrictList) {
        // Payloads are collected with COLLECT_ALL, a null second argument and an empty list.
        // applyPayloads then matches them against the three lists.
        restrictions.applyPayloads(blockList, allowList, restrictList,
                collectPayloads(ApplicationManager.CollectMode.COLLECT_ALL, null, Collections.emptyList()));
    }

    @Override
    public void updateBlacklist(List<String> appBlackList, boolean blacklistAll) throws ApplicationException {
        // This app's current blacklist entries are passed as entries to remove, so the list is
        // replaced by appBlackList. blacklistAll is not used here.
        List<String> adminAppEntries = restrictions.getAdminAppEntries(policy);
        this.restrictions.updateRestrictedList(appBlackList, adminAppEntries);
    }
}
