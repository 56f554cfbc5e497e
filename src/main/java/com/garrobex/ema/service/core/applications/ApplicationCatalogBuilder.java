/*
 * Builds the Bundle that the app catalog UI reads, from the application profiles stored in the
 * database. buildCatalog walks every APP profile that has parameters. It sorts each one into the
 * all, mandatory and new lists, blanks server apk paths whose file is gone, and gathers Knox
 * personal-side apps and category names. It then wraps the lists in AppReviewData2, adds a flag
 * for whether any app needs the user, and copies over a cached review entry. The category
 * capability is asked of the server once per builder instance and reused afterwards.
 */
package com.garrobex.ema.service.core.applications;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import util.PlatformCompat;

import activation.ServerCapabilitiesChecker;

import app.jobs.JobScheduler;
import app.jobs.JobType;

import com.garrobex.ema.service.core.bdmicommand.config.AppInfo;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.ApplicationInstallStatus;
import com.garrobex.emalib.util.ApplicationPendingAction;
import com.garrobex.emalib.util.ManagementModes;
import com.brarovia.mobilefusion.client.R;

import device.DeviceUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A builder of Bundle objects holding all that the app catalog UI requires for display purposes.
 */
public class ApplicationCatalogBuilder {
    /**
     * Tri-state cache: null means the server capability has not been queried yet. The first
     * buildCatalog call sets it, and later calls on this instance reuse it.
     */
    private Boolean supportsCategories = null;
    private final Db db;
    private final PlatformManager platformManager;
    private final ServerCapabilitiesChecker capabilitiesChecker;
    private final JobScheduler jobScheduler;
    private final ApplicationReviewCache databaseProvider;

    /**
     * Create catalog builder
     *  @param dbIn       DB
     */
    ApplicationCatalogBuilder(PlatformManager platformManagerIn,
                              Db dbIn,
                              ApplicationReviewCache databaseProviderIn,
                              JobScheduler jobSchedulerIn) {
        db = dbIn;
        platformManager = platformManagerIn;
        capabilitiesChecker = new ServerCapabilitiesChecker(db);
        databaseProvider = databaseProviderIn;
        jobScheduler = jobSchedulerIn;
    }

    /**
     * Blanks the stored path and saves the profile when a recorded server-hosted apk file no
     * longer exists on disk. Empty paths and special profiles (per DeviceUtils.isSpecialProfile)
     * are left alone. It changes the profile object passed in, so the catalog lists built from
     * that object see the cleared path.
     */
    private void clearMissingServerApk(final ApplicationProfile curr) {
        String apkFilePath = curr.getServerHostedApkFilePath();
        if (!TextUtils.isEmpty(apkFilePath) && !DeviceUtils.isSpecialProfile(curr)) {
            File file = new File(apkFilePath);
            if (!file.exists()) {
                curr.setServerHostedApkFilePath("");

                // The apk file is gone, so a mandatory app has to be installed again.
                if (AppInfo.AppType.MANDATORY.isAppType(curr.getDisposition())) {
                    // Besides marking the install as pending, an APPS_PROCESS_POLL job is
                    // scheduled so the pending state is picked up.
                    curr.setPendingAction(ApplicationPendingAction.PENDING_INSTALL);
                    jobScheduler.schedulePoll(JobType.APPS_PROCESS_POLL);
                }
                // Saved for every cleared path, not only for mandatory apps.
                db.saveProfile(curr);
            }
        }
    }

    /**
     * Each wrapper holds only the profile, with rating, count and status left at their defaults.
     * Order is kept, and an empty list gives an empty list.
     */
    private ArrayList<AppReviewData2> toProfileWrappers(List<ApplicationProfile> profiles) {
        ArrayList<AppReviewData2> wrappers = new ArrayList<>();
        for (ApplicationProfile p : profiles) {
            AppReviewData2 data = new AppReviewData2();
            data.setProfile(p);
            wrappers.add(data);
        }
        return wrappers;
    }

    /**
     * Returns true at the first app that needs user action, and false for an empty list. The
     * management type comes from the DIRECT_BOOT_DATA profile, which is cast to DirectBootProfile.
     */
    private boolean shouldShowNotification(List<ApplicationProfile> allApps) {
        String MDMType = ((DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA)).getManagementType();
        for (ApplicationProfile app : allApps) {
            if (requiresAction(app, MDMType)) {
                return true;
            }
        }
        return false;
    }

    private boolean requiresAction(ApplicationProfile app, String managementType) {
        if (app.getIsNew()) {
            return true;
        }

        // Server hosted apk that needs the user to install it.
        if (app.getPendingAction() != ApplicationPendingAction.PENDING_DELETE
                && !ApkFileUtils.isPlayStoreUrl(app.getUri())
                && app.getInstallRequiresUserInteraction()
                && !TextUtils.isEmpty(app.getServerHostedApkFilePath())
                && (!DeviceUtils.isSpecialProfile(app) || app.getStatus() == ApplicationInstallStatus.INSTALLED_UPGRADE_AVAILABLE)) {
            // Example: an app that is not pending delete, has a non-Play Store uri and a stored
            // apk path, and needs user interaction lands here. A special profile lands here only
            // when its status is INSTALLED_UPGRADE_AVAILABLE.
            return true;
        }

        // Mandatory play store installs that need the user, unless the device is Knox work space only.
        if (((app.getPendingAction() != ApplicationPendingAction.PENDING_DELETE) && AppInfo.AppType.MANDATORY.isAppType(app.getDisposition())
                && ApkFileUtils.isPlayStoreUrl(app.getUri()) && app.getInstallRequiresUserInteraction())
                && !"KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(managementType)
                && !DeviceUtils.isSpecialProfile(app)) {
            // The management type is compared ignoring case, so "knox_work_space_only" also
            // suppresses this case.
            return true;
        }

        // Apps pending delete which need the user to uninstall them.
        if (app.getPendingAction() == ApplicationPendingAction.PENDING_DELETE && app.getUninstallRequiresUserInteraction() && DeviceUtils.isSpecialProfile(app)) {
            // Unlike the install cases above, the uninstall case applies only to special profiles.
            return true;
        }

        return false;
    }

    // Build the bundle for the app catalog UI
    Bundle buildCatalog(String activationType) {
        // The three lists share the same profile objects, so one app can appear in all of them.
        ArrayList<ApplicationProfile> mandatoryApps = new ArrayList<>();
        ArrayList<ApplicationProfile> allApps = new ArrayList<>();
        ArrayList<ApplicationProfile> newApps = new ArrayList<>();

        // Apps that are to be installed on the personal side in Knox.
        ArrayList<String> personalSideInstalledApps = new ArrayList<>();

        // A TreeSet removes duplicate names and keeps them in sorted order. The "all categories"
        // label is therefore placed by sort order, not necessarily first.
        TreeSet<String> categories = new TreeSet<>();
        categories.add(platformManager.getContext().getString(R.string.all_categories));

        List<ApplicationProfile> allAppProfiles = db.getProfiles(DbEnum.APP);

        // The server capability is queried only once.
        if (supportsCategories == null) {
            supportsCategories = capabilitiesChecker.supportsApplicationCategories();
        }

        for (ApplicationProfile curr : allAppProfiles) {
            // we only build the catalog of apps that has parameters
            if (!curr.hasParams()) {
                // Profiles without parameters are kept out of every list, out of the category set
                // and out of the missing-apk cleanup.
                continue;
            }

            if (curr.getIsNew()) { // new apps, or apps updated according to the server
                newApps.add(curr);
            }

            String disposition = curr.getDisposition();
            // Mandatory membership here is an exact match of the disposition string against the
            // enum constant's name.
            if (AppInfo.AppType.MANDATORY.name().equals(disposition)) {
                mandatoryApps.add(curr);
            }
            // Runs before the profile is added, so the catalog carries the cleared path and any
            // pending install set by the cleanup.
            clearMissingServerApk(curr);
            allApps.add(curr);

            if (ManagementModes.isKnoxSpace(activationType)) {
                // Check if the application needs to be installed on personal side.
                if (platformManager.getApplicationManager().isAppPresent(curr.getProfileName(), true) &&
                        !platformManager.getApplicationManager().isAppPresent(curr.getProfileName(), false)) {
                    // Recorded when the application manager reports the app present for the true
                    // query but absent for the false query.
                    personalSideInstalledApps.add(curr.getProfileName());
                }
            }
            // Unboxing is safe here because the cache was filled above.
            if (supportsCategories) {
                List<String> currCategories = curr.getCategoriesList();

                if (null == currCategories || 0 == currCategories.size()) {
                    // Any number of apps with null or empty categories add the uncategorized label
                    // only once, because the set removes duplicates.
                    categories.add(platformManager.getContext().getString(R.string.uncategorized));
                } else {
                    categories.addAll(currCategories);
                }
            }
        }

        // Now we build the bundle object that UI will ultimately use.
        Bundle catalog = new Bundle();
        catalog.putSerializable("activation_type", activationType);
        catalog.putSerializable("support_categories", supportsCategories);
        catalog.putSerializable("categories", categories);
        catalog.putSerializable("all_apps", toProfileWrappers(allApps));
        catalog.putSerializable("required_apps", toProfileWrappers(mandatoryApps));
        catalog.putSerializable("new_updated_apps", toProfileWrappers(newApps));
        catalog.putStringArrayList("personal_side_installed_apps", personalSideInstalledApps);

        // Derived from the new-apps list, so it agrees with new_updated_apps.
        catalog.putSerializable("has_new_apps", !newApps.isEmpty());
        // Evaluated only over apps that have parameters, because the profiles skipped above never
        // reach allApps.
        catalog.putSerializable("should_show_notification", shouldShowNotification(allApps));

        Bundle reviewBundle = databaseProvider.fetchReviewBundle();
        // With no cached review bundle, the review key is simply absent from the catalog.
        if (reviewBundle != null) {
            // On API 33 (TIRAMISU) and above the typed getSerializable overload is used. Older
            // releases go through PlatformCompat.
            Serializable apprb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? reviewBundle.getSerializable("app_catalog_review_key", Serializable.class)
                    : PlatformCompat.getSerializable(reviewBundle, "app_catalog_review_key");
            catalog.putSerializable("app_catalog_review_key", apprb);
        }
        return catalog;
    }
}
