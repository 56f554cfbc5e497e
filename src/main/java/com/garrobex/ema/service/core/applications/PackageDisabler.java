package com.garrobex.ema.service.core.applications;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.garrobex.emalib.util.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import z.EmaException;
import logging.ReportLogger;

/**
 * Suspends the workspace's launchable apps while the workspace is disabled and restores them when
 * it is enabled again. Restricted apps are left to the app restriction rule.
 */
public class PackageDisabler {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;

    public PackageDisabler(Context context, ComponentName adminComponent) {
        this.context = context;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.adminComponent = adminComponent;
    }

    /**
     * Suspends every launchable app but this client and the restricted apps, and returns the
     * packages that were suspended.
     */
    public List<String> getDisabledApplications(List<String> restrictedApps) throws EmaException {
        checkOwner();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> packages = new LinkedHashSet<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcherIntent, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        packages.remove(context.getPackageName());
        packages.removeAll(restrictedApps);
        String[] failed = devicePolicyManager.setPackagesSuspended(adminComponent, packages.toArray(new String[0]), true);
        for (String packageName : failed) {
            logger.log(ReportLogger.warningLevel, PackageDisabler.class, "Failed to disable application: " + packageName);
        }
        packages.removeAll(Arrays.asList(failed));
        return new ArrayList<>(packages);
    }

    /**
     * Unsuspends the apps suspended by getDisabledApplications, except those that are restricted
     * now.
     */
    public void updateDisabledApps(List<String> disabledApps, List<String> restrictedApps) throws EmaException {
        checkOwner();
        List<String> packagesToEnable = new ArrayList<>(disabledApps);
        packagesToEnable.removeAll(restrictedApps);
        String[] failed = devicePolicyManager.setPackagesSuspended(adminComponent, packagesToEnable.toArray(new String[0]), false);
        for (String packageName : failed) {
            logger.log(ReportLogger.warningLevel, PackageDisabler.class, "Failed to enable application: " + packageName);
        }
    }

    /**
     * Only a device or profile owner may suspend apps; other activation types (a plain device
     * admin) cannot disable the workspace.
     */
    private void checkOwner() throws EmaException {
        if (!devicePolicyManager.isDeviceOwnerApp(context.getPackageName())
                && !devicePolicyManager.isProfileOwnerApp(context.getPackageName())) {
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Apps cannot be suspended without a device or profile owner");
        }
    }
}
