/*
 * Turns kiosk mode on and off through DevicePolicyManager, acting as the given admin component.
 * applyPolicy first enables the kiosk launcher activity as the preferred home screen. It then sets
 * the lock task features and allowed packages, disables the status bar and keyguard, and launches
 * home. updatePolicy only refreshes the packages and features. reset undoes the launcher,
 * packages, status bar and keyguard changes. isActive reports kiosk mode only when the device is
 * in locked lock task mode and the kiosk launcher is the default.
 */
package kiosk;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.garrobex.ema.ui.kiosk.KioskLauncherActivity;

import java.util.Arrays;
import java.util.List;

import app.config.ActivityLauncher;
import app.config.ComponentToggler;
import app.config.PolicySettings;
import app.config.PolicyStateHolder;
import app.config.PreferredActivityManager;

import logging.ReportLogger;

public class KioskModePolicy implements PolicyStateHolder {
    private final Context context;
    private final ReportLogger logger;
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;
    private final ComponentToggler componentToggler;
    private final PreferredActivityManager launcherHelper;
    private final ActivityLauncher activityStarter;

    public KioskModePolicy(Context context, ComponentName adminComponent, ComponentToggler componentToggler,
                           ActivityLauncher activityStarter, PreferredActivityManager launcherHelper) {
        this.logger = ReportLogger.getInstance();

        this.context = context;
        this.adminComponent = adminComponent;
        this.launcherHelper = launcherHelper;

        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.componentToggler = componentToggler;
        this.activityStarter = activityStarter;
    }

    /**
     * setLockTaskPackages replaces the whole allowed set with this list, so an empty list removes
     * every package, as reset does.
     */
    private void whitelistApps(final List<String> packages) {
        String[] packageArray = packages.toArray(new String[0]);
        logger.log(ReportLogger.debugLevel, KioskModePolicy.class, "Whitelist apps for KioskMode: " + Arrays.toString(packageArray));

        devicePolicyManager.setLockTaskPackages(adminComponent, packageArray);
    }

    /**
     * features is a bit mask of DevicePolicyManager LOCK_TASK_FEATURE flags and is applied
     * unchanged, so 0 turns every lock task feature off.
     */
    private void applyLockTaskFeatures(final int features) {
        logger.log(ReportLogger.debugLevel, KioskModePolicy.class, "Features for KioskMode: " + features);
        devicePolicyManager.setLockTaskFeatures(adminComponent, features);
    }

    private void setKioskLauncherByDefault(String launcherPackage) {
        logger.log(ReportLogger.debugLevel, KioskModePolicy.class, "setKioskLauncherByDefault");
        // The kiosk activity component is enabled before it is registered, so that the system can
        // resolve home intents to it.
        componentToggler.setComponentEnabled(true, KioskLauncherActivity.class);

        // The filter matches MAIN with the HOME and DEFAULT categories, which is what a home
        // launch carries.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // Persistent preferred activities of the given package are cleared only when the value is
        // non-empty and not the one excluded package name.
        if (!TextUtils.isEmpty(launcherPackage) && !"com.brarovia.mobilefusion.client".equals(launcherPackage)) {
            logger.log(ReportLogger.debugLevel, KioskModePolicy.class, "Clear preferred activity for package: " + launcherPackage);
            devicePolicyManager.clearPackagePersistentPreferredActivities(adminComponent, launcherPackage);
        }

        launcherHelper.addPreferredActivity(KioskLauncherActivity.class.getName(), filter);
    }

    private void startKioskLauncher() {
        logger.log(ReportLogger.debugLevel, KioskModePolicy.class, "startKioskLauncher");

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is set because the start may come from outside an activity. SINGLE_TOP reuses
        // the kiosk activity if it is already on top rather than stacking a copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activityStarter.startOrDeferActivity(intent, false);
    }

    // True when the notifications feature is allowed in lock task mode.
    @Override
    public boolean isSupported() {
        // Reads the current feature mask and tests only the notifications bit.
        return (devicePolicyManager.getLockTaskFeatures(adminComponent) & DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS) != 0;
    }

    @Override
    public boolean isActive() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // If the activity manager is unavailable, the method reports kiosk mode as inactive rather
        // than failing.
        if (activityManager == null) {
            return false;
        }

        // Only the LOCKED state counts, so screen pinning, which reports a different state, is not
        // treated as kiosk mode.
        boolean lockTaskModeActive = activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED;
        boolean kioskLauncherActive = launcherHelper.isKioskLauncherDefault();
        logger.log(ReportLogger.debugLevel, KioskModePolicy.class, "Kiosk mode enabled: " + (lockTaskModeActive && kioskLauncherActive));
        return lockTaskModeActive && kioskLauncherActive;
    }

    @Override
    public void updatePolicy(PolicySettings policies) {
        logger.log(ReportLogger.infoLevel, KioskModePolicy.class, "Update KioskMode");
        whitelistApps(policies.blacklistedPackages);
        applyLockTaskFeatures(policies.complianceLevel);
    }

    @Override
    public void reset() {
        // Lock task features are not cleared here, so the mask from the last apply or update stays
        // set on the device.
        logger.log(ReportLogger.infoLevel, KioskModePolicy.class, "Disable KioskMode");
        launcherHelper.deletePreferredActivity(KioskLauncherActivity.class.getName());
        componentToggler.setComponentEnabled(false, KioskLauncherActivity.class);
        devicePolicyManager.setLockTaskPackages(adminComponent, new String[]{});
        devicePolicyManager.setStatusBarDisabled(adminComponent, false);
        devicePolicyManager.setKeyguardDisabled(adminComponent, false);
    }

    @Override
    public void applyPolicy(final PolicySettings policies) {
        logger.log(ReportLogger.infoLevel, KioskModePolicy.class, "Enable KioskMode");
        // The launcher is set up first, so the home intent sent last resolves to the kiosk
        // activity once the packages, status bar and keyguard are configured.
        setKioskLauncherByDefault(policies.passcode);
        applyLockTaskFeatures(policies.complianceLevel);
        whitelistApps(policies.blacklistedPackages);
        devicePolicyManager.setStatusBarDisabled(adminComponent, true);
        devicePolicyManager.setKeyguardDisabled(adminComponent, true);
        startKioskLauncher();
    }
}
