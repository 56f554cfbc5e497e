/*
 * Answers package queries through the platform PackageManager and gives default behaviour that a
 * subclass can replace. Each lookup uses the typed-flags PackageManager call on API 33 (TIRAMISU)
 * and newer and otherwise goes through PlatformCompat. getAppIds filters getManagedAppIds through
 * shouldListPackage, and getPayloadInfo and collectPayloads both build AppPayloadInfo records
 * through createPayloadInfo. The only state is the injected Context and the shared logger, so any
 * method can be called in any order once the object is constructed. Many policy methods do nothing
 * at this level, and setAppBlacklist rejects any non-empty list.
 */
package com.garrobex.ema.service.platform.common.applications;

import util.PlatformCompat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import app.config.AppResources;

import appmanager.ApplicationException;

import logging.ReportLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class BaseApplicationManager implements ApplicationManager {
    /**
     * Shared logger instance used for debug and info traces and for exceptions swallowed during
     * payload building.
     */
    protected final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Every PackageManager lookup is taken from this context at call time, so nothing about
     * packages is cached between calls.
     */
    protected final Context context;

    /**
     * Only the context is stored; the resources argument is not kept.
     */
    public BaseApplicationManager(Context context, AppResources appResources) {
        this.context = context;
    }

    @Override
    public void clearAppData(String packageName) {

    }


    @Override
    public List<String> getAppIds() {
        // The candidate list comes from every installed package, so the result is a subset of
        // getManagedAppIds in the same order.
        return getManagedAppIds().stream()
                .filter(this::shouldListPackage)
                .collect(Collectors.toList());
    }

    public void applyAppSettings(String packageName, boolean protect, boolean allowInstallation) {

    }

    @Override
    public String getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo info = null;

        // The typed-flags overload exists only from API 33; older levels go through PlatformCompat
        // with the same GET_META_DATA flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            info = packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
        } else {
            info = PlatformCompat.getApplicationInfo(packageManager, packageName, PackageManager.GET_META_DATA);
        }

        // A package that is not installed makes the lookup above throw NameNotFoundException,
        // which reaches the caller instead of producing a label.
        return packageManager.getApplicationLabel(info).toString();
    }

    @Override
    public void removeApp(String packageName) {

    }

    public void applyAppRules(List<String> allowedApps,
                              List<String> noUpgradeApps,
                              List<String> protectedApps) {

    }

    @Override
    public void reportAppInfo(String message, Map<String, String> verifyApps, int dbId) {

    }

    @Override
    public void installApp(String packageName) {

    }

    @Override
    public void uninstallApp(String packageName) {

    }

    public void applyAppList(List<String> appList, boolean isAllowList) {

    }


    /**
     * An empty list is accepted and does nothing, so callers can clear a list without an error;
     * any entry at all causes the exception.
     */
    public void setAppBlacklist(List<String> appList, boolean isBlacklist) throws ApplicationException {
        if(!appList.isEmpty()) {
            throw new ApplicationException("Application blacklisting is not supported", new String[0]);
        }

    }

    @Override
    public void updateAppLists(List<String> allowedApps, List<String> protectedApps) {

    }

    public void updateAllowedApps(List<String> whitelistApps,
                                  List<String> noUpgradeApps,
                                  boolean blockUnauthorized) {

    }

    @Override
    public void sendAppCommand(String packageName, Bundle params) {

    }

    @Override
    public boolean isBlockingEnabled() {
        // Reports true even though blockApp and unblockApp below do nothing at this level.
        return true;
    }

    public void blockApp(String packageName) {

    }

    public void unblockApp(String packageName) {

    }

    public boolean isAppBlocked(String packageName) {
        return false;
    }


    /**
     * Returns the hex form that toCharsString gives of the last entry in the signing certificate
     * history, or an empty string when the package is not installed or has no history entries.
     */
    public String getAppSignature(String packageName) {
        String appSignature = "";
        PackageManager packageManager= context.getPackageManager();

        try {
            PackageInfo packageInfo = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
            } else {
                packageInfo = PlatformCompat.getPackageInfo(packageManager, packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            }
            SigningInfo signingInfo = packageInfo.signingInfo;
            Signature[] sigs = signingInfo.getSigningCertificateHistory();
            if (null != sigs && sigs.length > 0) {
                // With a history of two certificates, index 1 is the one returned.
                appSignature = sigs[sigs.length - 1].toCharsString();
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged only at debug level, and the method returns the empty
            // string it started with.
            logger.log( ReportLogger.debugLevel,this.getClass(),e.getMessage(),e);
        }
        return appSignature;
    }

    @Override
    public String getAppVersion(String apkPath) {
        PackageManager pm = context.getPackageManager();
        // The file is parsed rather than queried as installed, so the APK does not need to be
        // installed; a parse failure gives a null PackageInfo.
        PackageInfo pi = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNING_CERTIFICATES);
        if (null != pi && null != pi.signingInfo) {
            SigningInfo signingInfo = pi.signingInfo;
            Signature[] sigs = signingInfo.getSigningCertificateHistory();
            if (null != sigs && sigs.length > 0) {
                return sigs[sigs.length-1].toCharsString();
            }
        }
        // Fall back to the legacy signatures field
        logger.log(ReportLogger.infoLevel,this.getClass(),"SigningInfo empty, trying signatures");
        // Second attempt with the older signatures field, used when the first parse yields no
        // SigningInfo or an empty certificate history.
        pi = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (null != pi && null != pi.signatures && pi.signatures.length > 0) {
            Signature[] sigs = pi.signatures;
            return sigs[sigs.length - 1].toCharsString();
        }
        logger.log(ReportLogger.infoLevel, this.getClass(),"Unable to get signature info - returning empty string");
        // Reached when neither attempt yields a signature, so callers must treat an empty string
        // as "unknown".
        return "";
    }

    @Override
    public void clearCache(String packageName) {

    }

    @Override
    public boolean isAppInstalled(String packageName) {
        // A null package name skips the scan and gives false.
        boolean isInstalled = false;

        if (packageName != null) {
            final PackageManager packageManager = context.getPackageManager();

            List<ApplicationInfo> installedApplications = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                installedApplications = packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                installedApplications = PlatformCompat.getInstalledApplications(packageManager);
            }
            for (ApplicationInfo applicationInfo : installedApplications) {
                // The match ignores case, so "Com.Example" matches an installed "com.example". The
                // scan is linear over every installed application.
                if (applicationInfo.packageName.equalsIgnoreCase(packageName)) {
                    isInstalled = true;
                    break;
                }
            }
        }
        return isInstalled;
    }

    @Override
    public List<String> getManagedAppIds() {
        List<String> packageNames = new ArrayList<>();
        List<PackageInfo> packageInfoList = null;
        PackageManager packageManager= context.getPackageManager();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Flags of zero are enough because only package names are read from each PackageInfo.
            packageInfoList = packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(0));
        } else {
            packageInfoList = PlatformCompat.getInstalledPackages(packageManager, 0);
        }

        for (PackageInfo info : packageInfoList) {
            packageNames.add(info.packageName);
        }

        return packageNames;
    }

    public Intent getLaunchIntent(String pkgName) {
        // Returns null when the package has no launcher entry point; shouldListPackage relies on
        // that null.
        return context.getPackageManager().getLaunchIntentForPackage(pkgName);
    }

    /**
     * A package is kept only when all five checks pass. For example, this client's own package, a
     * service-only package with no launch intent, or a package that isAppAllowed(pkgName, false)
     * accepts are each dropped, as are the two fixed package names below.
     */
    private boolean shouldListPackage(String pkgName) {
        logger.log(ReportLogger.debugLevel, this.getClass(),"Filtering package: " + pkgName);
        boolean isCompanion =  isAppAllowed(pkgName, false);
        // The application context's package name identifies this client, so it never lists itself.
        boolean isSelf = pkgName.equals(context.getApplicationContext().getPackageName());
        boolean noLaunchIntent = getLaunchIntent(pkgName) == null;
        boolean isProtect = pkgName.equals("com.garrobex.protect");
        boolean isProtectEnterprise = pkgName.equals("com.garrobex.protect.enterprise");

        return  !isCompanion && !noLaunchIntent && !isSelf && !isProtect && !isProtectEnterprise;
    }

    @Override
    public ApplicationManager.AppPayloadInfo getAppInfo(String packageName, boolean allowUserInstall) {
        // The allowUserInstall flag is not used, and ownership is passed as null.
        return getPayloadInfo(packageName, null);
    }

    @Override
    public ApplicationManager.AppPayloadInfo getPayloadInfo() {
        // Describes this client's own package.
        return getAppInfo(this.context.getPackageName(), false);
    }


    /**
     * Returns null, after a debug log, when the package is not installed; otherwise returns the
     * record built by createPayloadInfo with the given ownership, which may be null.
     */
    public AppPayloadInfo getPayloadInfo(String packageName, AppPayloadInfo.AppOwnership appOwnership) {
        PackageManager mPackageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                applicationInfo = mPackageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                applicationInfo = PlatformCompat.getApplicationInfo(mPackageManager, packageName, PackageManager.GET_META_DATA);
            }
            AppPayloadInfo payload = createPayloadInfo(mPackageManager, applicationInfo, appOwnership);
            return payload;
        } catch (PackageManager.NameNotFoundException e) {
            logger.log(ReportLogger.debugLevel, this.getClass(), "Unable to get the information of " + packageName + " as it is not installed");
        }
        return null;
    }

    /**
     * Builds one record from an ApplicationInfo. Each of the two version lookups is guarded on its
     * own, so a failure leaves versionName null and lastUpdated 0, or longVersionCode null, while
     * the label and package name are still filled in.
     */
    private AppPayloadInfo createPayloadInfo(PackageManager packageManager,
                                             ApplicationInfo applicationInfo,
                                             AppPayloadInfo.AppOwnership appOwnership) {
        // The label falls back to an empty string when no ApplicationInfo is given.
        String applicationName = (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "").toString();
        String versionName = null;

        long lastUpdated = 0L;

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // Version name and last update time come from two separate getPackageInfo calls
                // with the same arguments.
                versionName = packageManager.getPackageInfo(applicationInfo.packageName, PackageManager.PackageInfoFlags.of(0)).versionName;
                lastUpdated = packageManager.getPackageInfo(applicationInfo.packageName, PackageManager.PackageInfoFlags.of(0)).lastUpdateTime;
            } else {
                versionName = PlatformCompat.getPackageInfo(packageManager, applicationInfo.packageName,0).versionName;
                lastUpdated = PlatformCompat.getPackageInfo(packageManager, applicationInfo.packageName,0).lastUpdateTime;
            }

        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            logger.logException(e);
        }

        String longVersionCode = null;

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // The long version code is stored as its decimal string, for example 1050 becomes
                // "1050".
                longVersionCode = String.valueOf(packageManager
                        .getPackageInfo(applicationInfo.packageName, PackageManager.PackageInfoFlags.of(0))
                        .getLongVersionCode());
            } else {
                longVersionCode = String.valueOf(PlatformCompat.getPackageInfo(packageManager, applicationInfo.packageName, 0).getLongVersionCode());
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            logger.logException(e);
        }

        AppPayloadInfo payload = new AppPayloadInfo(applicationName, applicationInfo.packageName,
                versionName, longVersionCode, lastUpdated, appOwnership);

        return payload;
    }

    /**
     * Lists the installed applications that the mode, the noPW flag and the internalIds policy
     * list admit, each tagged as personal or enterprise.
     */
    @Override
    public List<AppPayloadInfo> collectPayloads(CollectMode mode, Boolean noPW, List<String> internalIds) {
        List<AppPayloadInfo> apps = new ArrayList<>();

        PackageManager mPackageManager = context.getPackageManager();
        List<ApplicationInfo> installedApps = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            installedApps = mPackageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
        } else {
            installedApps = PlatformCompat.getInstalledApplications(mPackageManager);
        }

        // A null mode means DO_NOT_COLLECT, a null noPW means true, and a null internalIds means
        // no app comes from policy.
        CollectMode collectMode = mode != null? mode : CollectMode.DO_NOT_COLLECT;
        noPW = noPW != null? noPW : Boolean.TRUE;
        internalIds = internalIds != null? internalIds : Collections.emptyList();
        // Apps listed in internalIds are treated as enterprise apps
        for (ApplicationInfo applicationInfo : installedApps) {
            // Membership is an exact, case-sensitive match against the policy list.
            boolean fromPolicy = internalIds.contains(applicationInfo.packageName);
            AppPayloadInfo.AppOwnership appOwnership = null;
            boolean addApp = false;
            if (noPW) {
                // When noPW is true, an app is ENTERPRISE if it is in internalIds or is the one
                // fixed package name, and PERSONAL otherwise.
                appOwnership = !fromPolicy && !"com.brarovia.mobilefusion.client".equals(applicationInfo.packageName)
                        ? AppPayloadInfo.AppOwnership.PERSONAL : AppPayloadInfo.AppOwnership.ENTERPRISE;
                // A non-exempt app is always added here. An exempt app is added under COLLECT_ALL,
                // or under COLLECT_MANAGED_ONLY when it is in internalIds. For example, a system
                // app outside internalIds with COLLECT_MANAGED_ONLY is skipped.
                if (!isExempt(applicationInfo) || CollectMode.COLLECT_ALL.equals(collectMode)
                        || (CollectMode.COLLECT_MANAGED_ONLY.equals(collectMode) && fromPolicy)) {
                    addApp = true;
                }
            }
            else {
                // When noPW is false, only apps in internalIds are considered, and all of them are
                // ENTERPRISE.
                if (fromPolicy) {
                    appOwnership = AppPayloadInfo.AppOwnership.ENTERPRISE;
                    // An exempt policy app is added under any mode except DO_NOT_COLLECT. So with
                    // the default mode, a system app listed in internalIds is left out.
                    if (!isExempt(applicationInfo) || !CollectMode.DO_NOT_COLLECT.equals(collectMode)) {
                        addApp = true;
                    }
                }
            }
            if (addApp) {
                AppPayloadInfo payload = createPayloadInfo(mPackageManager, applicationInfo, appOwnership);
                apps.add(payload);
            }
        }
        return apps;
    }

    /**
     * An app is exempt when it carries FLAG_SYSTEM or is one of two fixed package names, compared
     * ignoring case. A null ApplicationInfo is never exempt.
     */
    protected boolean isExempt(ApplicationInfo appInfo) {
        // The mask test checks only the FLAG_SYSTEM bit, so other flag bits do not affect the
        // result.
        return appInfo != null && (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) ||
                appInfo.packageName.equalsIgnoreCase("com.sec.android.kiosk") || appInfo.packageName.equalsIgnoreCase("com.google.android.apps.work.clouddpc"));
    }

    /**
     * Returns false both for a non-system app and for a package that is not installed; the second
     * case is logged at debug level.
     */
    public boolean isSystemApp(String packageName) {
        PackageManager mPackageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                applicationInfo = mPackageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0));
            } else {
                applicationInfo = PlatformCompat.getApplicationInfo(mPackageManager, packageName, 0);
            }
            return applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
        } catch (PackageManager.NameNotFoundException e) {
            logger.log(ReportLogger.debugLevel, this.getClass(), "Unable to get the information of " + packageName + " as it is not installed");
        }
        return false;
    }

    /**
     * Puts the package in the disabled state whatever the method name suggests. killApp true
     * passes flags 0, so the platform may stop a running app; false passes DONT_KILL_APP.
     */
    public void setAppEnabled(String packageName, boolean killApp) {
        final PackageManager packageManager = context.getPackageManager();
        packageManager.setApplicationEnabledSetting(packageName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                killApp ? 0 : PackageManager.DONT_KILL_APP);
    }

    /**
     * The personal side is the user this client runs in, so the setting applies to the current
     * user.
     */
    @Override
    public void setAppPersonalEnabled(String packageName, boolean enabled) {
        // Both directions pass DONT_KILL_APP, so disabling does not ask the platform to stop a
        // running instance.
        context.getPackageManager().setApplicationEnabledSetting(packageName,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public void setBatteryOptimization(String packageName) {
        // Only logs the package name; no setting is changed.
        logger.log(ReportLogger.debugLevel, this.getClass(), "Battery optimization only can be applied for knox for app. name "+packageName);
    }

    public void applyBatteryPolicy(String packageName) {

    }

    @Override
    public Bitmap getAppIcon(String packageName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException for a package that is not installed, before any bitmap is
        // created.
        Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
        // The bitmap takes the drawable's intrinsic size, for example 96 by 96 pixels, with 32-bit
        // ARGB so transparency is kept.
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable would paint into its previous or empty
        // bounds rather than filling the canvas.
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }

    @Override
    public void setAppsAllowed(List<String> packageNames, boolean allow) {

    }

    @Override
    public void setAppState(String packageName, boolean allow, boolean enable) {

    }

    @Override
    public void enableApp(String packageName) {

    }

    @Override
    public void disableApp(String packageName) throws ApplicationException {

    }

    @Override
    public void setAppHidden(String packageName, boolean hidden, boolean hideSystemApps) {

    }

    public void initialize() {
        // Performs no setup at this level and only records an info line.
        logger.log(ReportLogger.infoLevel, this.getClass(), "Default empty application manager initialization");
    }

}
