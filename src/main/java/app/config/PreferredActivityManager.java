/*
 * Manages persistent preferred activities through the device policy service for an admin
 * component. It covers this app's bug-report, diagnostic and kiosk home activities, plus a chosen
 * third-party launcher. Private helpers pair each of the three activities with an intent and an
 * intent filter, and getPreferredActivityFilters keeps only those whose intent currently resolves
 * to that activity. deletePreferredActivity uses that map to clear the set and rebuild it minus
 * one entry. addPreferredActivity, setDefaultLauncher and clearPackagePreferredActivities change
 * entries directly, and isKioskLauncherDefault reads the system's current home resolution.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.garrobex.ema.diagnostic.DiagnosticActivity;
import com.garrobex.ema.ui.FakeBugReportActivity;
import com.garrobex.ema.ui.kiosk.KioskLauncherActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.ReportLogger;
import app.util.PackageManagerHelper;

public class PreferredActivityManager {

    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Constructs a new policy manager.
     * @param context context
     * @param devicePolicyManager device policy manager instance
     * @param adminComponent admin component instance.
     */
    public PreferredActivityManager(Context context, DevicePolicyManager devicePolicyManager, ComponentName adminComponent) {
        this.context = context;
        this.devicePolicyManager = devicePolicyManager;
        this.adminComponent = adminComponent;
    }

    /**
     * Filter registered for the diagnostic activity; it accepts both custom actions with the
     * default category.
     */
    private IntentFilter diagnosticFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garrobex.enterprise.mdm.dpm.display");
        filter.addAction("com.garrobex.enterprise.mdm.dpm.query");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private Intent diagnosticIntent() {
        Intent intent = new Intent();
        intent.setAction("com.garrobex.enterprise.mdm.dpm.display");
        intent.setAction("com.garrobex.enterprise.mdm.dpm.query");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * True only when the intent resolves to exactly this class; an unresolved intent yields an
     * empty name and so gives false.
     */
    private boolean matchesActivity(Class<?> activityClass, Intent detail) {
        return activityClass.getName().equals(resolveActivityName(detail));
    }

    private IntentFilter bugReportFilter() {
        final IntentFilter bugReportFilter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        bugReportFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType throws a checked exception for malformed MIME types, so it must be caught
        // even with a fixed type. On failure the filter is returned without a data type.
        try {
            bugReportFilter.addDataType("application/vnd.android.bugreport");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        return bugReportFilter;
    }

    private Intent bugReportIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("application/vnd.android.bugreport");
        return intent;
    }


    /**
     * Asks the package manager which activity would handle the intent. A null result, meaning
     * nothing resolves, becomes an empty string, so callers can compare names without a null
     * check.
     */
    private String resolveActivityName(Intent intent) {
        ActivityInfo info = intent.resolveActivityInfo(context.getPackageManager(), PackageManager.GET_META_DATA);
        return info != null ? info.name : "";
    }

    /**
     * Only activities that currently win resolution are included. For example, if the bug-report
     * and home intents resolve to our activities but the diagnostic one does not, the map holds
     * two entries. Keys are class names, matching the activityName given to
     * deletePreferredActivity.
     */
    private Map<String, IntentFilter> getPreferredActivityFilters() {
        Map<String, IntentFilter> filters = new HashMap<>();
        if (matchesActivity(FakeBugReportActivity.class, bugReportIntent())) {
            filters.put(FakeBugReportActivity.class.getName(), bugReportFilter());
        }
        if (matchesActivity(DiagnosticActivity.class, diagnosticIntent())) {
            filters.put(DiagnosticActivity.class.getName(), diagnosticFilter());
        }
        if (matchesActivity(KioskLauncherActivity.class, homeIntent())) {
            filters.put(KioskLauncherActivity.class.getName(), homeFilter());
        }
        return filters;
    }

    private IntentFilter homeFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private Intent homeIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Test whether the Fullscreen kiosk launcher activity is currently set as the default home activity.
     * @return true if the default home activity as resolved by the system is ours.
     */
    public boolean isKioskLauncherDefault() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolveInfo;
        // API 33 added the ResolveInfoFlags overload; older releases go through the compat helper
        // with flags 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resolveInfo = pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(0));
        } else {
            resolveInfo = PackageManagerHelper.resolveActivityCompat(pm, intent, 0);
        }
        // No resolution gives false. When several home apps tie with no default, the system
        // returns its chooser activity, whose name differs, so the result is also false.
        return resolveInfo != null ?
                KioskLauncherActivity.class.getName().equals(resolveInfo.activityInfo.name) : false;
    }

    /**
     * Clear the {@link DevicePolicyManager#addPersistentPreferredActivity(ComponentName, IntentFilter, ComponentName) persistent preferred activity} for a package.
     * @param packageName the package name
     */
    public void clearPackagePreferredActivities(String packageName) {
        // Removes every persistent preferred activity this admin has set for the named package.
        devicePolicyManager.clearPackagePersistentPreferredActivities(adminComponent, packageName);
    }

    /**
     * Removes the specified activity from preferred activities and puts each of the other activities back into preferred activities.
     * This is done by clearing all preferred activities and adding them again one by one.
     * @param activityName the name of the activity to be removed from a preferred activity.
     */
    public void deletePreferredActivity(String activityName) {
        logger.log(ReportLogger.infoLevel, PreferredActivityManager.class, "deletePreferredActivity: " + activityName);
        // The map is built before clearing, while the intents still resolve to our activities;
        // after clearing, resolution can change and entries would be missed.
        Map<String, IntentFilter> filters = getPreferredActivityFilters();
        // Clears all entries for the client package, not just the named one, so the others are
        // added back below. If activityName is not in the map, remove does nothing and every
        // current entry is restored.
        devicePolicyManager.clearPackagePersistentPreferredActivities(adminComponent, "com.brarovia.mobilefusion.client");
        filters.remove(activityName);
        // With all three entries present and activityName set to DiagnosticActivity's class name,
        // the bug-report and kiosk home filters are added back and the diagnostic filter is not.
        for (String name : filters.keySet()) {
            IntentFilter filter = filters.get(name);
            logger.log(ReportLogger.infoLevel, PreferredActivityManager.class, "restore preferred activity: " + name);
            devicePolicyManager.addPersistentPreferredActivity(adminComponent, filter, new ComponentName(context, name));
        }

    }

    /**
     * Set a specific installed launcher as the device default.
     * @param packageName the package name
     */
    public void setDefaultLauncher(String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> launchers;
        // Same API 33 split as in isKioskLauncherDefault, here listing every activity that answers
        // the home intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launchers = context.getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0));
        } else {
            launchers = PackageManagerHelper.queryActivitiesCompat(context.getPackageManager(), intent, 0);
        }

        // An empty package name leaves the preferred launcher unchanged.
        if (!packageName.isEmpty()) {
            logger.log(ReportLogger.debugLevel, PreferredActivityManager.class, "Checking for installed launcher [" + packageName + "]");
            String packageActivityName = null;
            // There is no break, so if the package has several home activities the last one listed
            // wins. If none match, packageActivityName stays null and nothing is set.
            for (ResolveInfo info : launchers) {
                String installedPackage = info.activityInfo.packageName;
                if (packageName.equals(installedPackage)) {
                    packageActivityName = info.activityInfo.name;
                }
            }
            if (packageActivityName != null) {
                logger.log(ReportLogger.debugLevel, PreferredActivityManager.class,"Setting default launcher to [" + packageName + "]");
                ComponentName launcher = new ComponentName(packageName, packageActivityName);
                // Same action and categories as homeFilter, but the preference points at the other
                // package's component instead of the kiosk launcher.
                IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
                homeFilter.addCategory(Intent.CATEGORY_HOME);
                homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
                devicePolicyManager.addPersistentPreferredActivity(adminComponent, homeFilter, launcher);
            }
        }
    }

    /**
     * Adds a {@link DevicePolicyManager#addPersistentPreferredActivity(ComponentName, IntentFilter, ComponentName) preferred activity}
     * for the specified activity.
     * @param activityName the full class name of the specified activity
     * @param filter {@link IntentFilter}
     */
    public void addPreferredActivity(String activityName, IntentFilter filter) {
        logger.log(ReportLogger.infoLevel, PreferredActivityManager.class, "addPreferredActivity: " + activityName);
        // The component is built in this app's package, so activityName must name an activity of
        // this app.
        devicePolicyManager.addPersistentPreferredActivity(adminComponent, filter, new ComponentName(context, activityName));
    }
}
