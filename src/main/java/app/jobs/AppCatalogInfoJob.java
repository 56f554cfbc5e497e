/*
 * Builds the result bundle for an app catalog view. It walks the stored APP profiles, skips those
 * without params, gathers review data for each remaining profile, and adds MANDATORY ones to a
 * separate required list. For USER_PRIVACY activations it also compares installed version codes
 * against each profile's requested version and saves an install status. A sorted category set is
 * built, holding only the localized "all" label unless the support_categories extra enabled
 * category collection.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

import com.garrobex.ema.service.core.applications.AppReviewData2;
import com.garrobex.ema.service.core.bdmicommand.config.AppInfo;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.emalib.util.ApplicationInstallStatus;
import com.brarovia.mobilefusion.client.R;

import logging.ReportLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class AppCatalogInfoJob extends ResultJob {
    /**
     * Read once from the intent, defaulting to false. When false, only the "all categories" label
     * is returned.
     */
    private final boolean supportCategories;

    public AppCatalogInfoJob(Intent intent, CompletionHandler completionHandler, JobPriority priority) {
        super(intent, completionHandler, priority);
        this.supportCategories = intent.getBooleanExtra("support_categories", false);
    }

    /**
     * Derives an install status for one profile and saves it through the Db. The status comes from
     * the installed version, found by profile name, compared with the profile's version string.
     * Example: installed 5 and requested "7" gives INSTALLED_UPGRADE_AVAILABLE, while installed 7
     * or 9 gives INSTALLED. A requested value of "v7" logs a warning and falls back to INSTALLED.
     */
    private void updateInstallStatus(ApplicationProfile profile, Map<String, Integer> pkgVersions) {
        ApplicationInstallStatus installStatus;
        final Integer installedVersion = pkgVersions.get(profile.getProfileName());

        // A missing key and a key mapped to null (a payload without a checksum) both count as not
        // installed.
        if (null == installedVersion) {
            // Package is not installed
            installStatus = ApplicationInstallStatus.NOT_INSTALLED;
        } else {
            try {
                final int requestedVersion = Integer.parseInt(profile.getVersion());
                installStatus = (installedVersion < requestedVersion) ?
                        ApplicationInstallStatus.INSTALLED_UPGRADE_AVAILABLE :
                        ApplicationInstallStatus.INSTALLED;
            }
            catch (NumberFormatException e) {
                logger.log(ReportLogger.warningLevel, AppCatalogInfoJob.class, "Invalid application version format from server - unable to tell if upgrade is available");
                installStatus = ApplicationInstallStatus.INSTALLED;
            }
        }
        profile.setStatus(installStatus);
        ServiceContainer.getInstance().getDb().saveProfile(profile);
    }

    // Version codes of the known packages by name

    private Map<String, Integer> getInstalledVersions() {
        final ApplicationManager appManager = ServiceContainer.getInstance().getPlatformManager().getApplicationManager();
        // Payloads are listed in DO_NOT_COLLECT mode with two null arguments. Only each payload's
        // appName and checksum are used below.
        final List<ApplicationManager.AppPayloadInfo> payloadInfos = appManager.collectPayloads(ApplicationManager.CollectMode.DO_NOT_COLLECT, null, null);
        Map<String, Integer> pkgVersions = new HashMap<>();
        for (ApplicationManager.AppPayloadInfo payloadInfo : payloadInfos) {
            Integer value = null;

            if (null != payloadInfo.checksum) {
                // The checksum text is parsed as the version code. Non-numeric text makes
                // Integer.valueOf throw NumberFormatException out of this method.
                value = Integer.valueOf(payloadInfo.checksum);
            }

            // When two payloads share an app name, the later one overwrites the earlier entry.
            pkgVersions.put(payloadInfo.appName, value);
        }
        return pkgVersions;
    }

    @Override
    protected Bundle computeResult() {
        final Db db = ServiceContainer.getInstance().getDb();
        final Bundle bundle = new Bundle();
        final TreeSet<String> categories = new TreeSet<>();
        final List<AppReviewData2> requiredAppData = new ArrayList<AppReviewData2>();
        final List<AppReviewData2> allAppData = new ArrayList<AppReviewData2>();

        // Added first, but TreeSet orders by string comparison, so the label's position in the
        // result follows sorting, not insertion.
        categories.add(ServiceContainer.getInstance().getPlatformManager().getContext().getString(R.string.all_categories));

        ServerCapabilitiesProfile profile = (ServerCapabilitiesProfile) db.getProfileByType(DbEnum.SERVER_CAPABILITIES);
        // check if server supports Reviews.
        boolean isReviewSupported = profile.isAppReviewsSupported();

        List<ApplicationProfile> appProfiles = db.getProfiles(DbEnum.APP);
        final DirectBootProfile dbProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        final String activationType = dbProfile.getManagementType();

        // For privacy activations collect the local state
        final Map<String, Integer> pkgVersions = "USER_PRIVACY".equalsIgnoreCase(activationType) ? getInstalledVersions() : null;

        for (ApplicationProfile appProfile : appProfiles) {
            // A profile without params is skipped entirely: no review data, no status update and
            // no categories.
            if (false == appProfile.hasParams()) {
                continue;
            }

            AppReviewData2 appData = ServiceContainer.getInstance().getAppStore().getReviewData(appProfile);
            if ("USER_PRIVACY".equalsIgnoreCase(activationType)) {
                // Saves the profile as a side effect, so building the catalog also persists
                // install statuses.
                updateInstallStatus(appProfile, pkgVersions);
            }

            final String appType = appProfile.getDisposition();
            // The disposition is compared by exact, case-sensitive enum name. Mandatory apps
            // appear in both required_apps and all_apps.
            if (AppInfo.AppType.MANDATORY.name().equals(appType)) {
                requiredAppData.add(appData);
            }
            allAppData.add(appData);

            if (supportCategories) {
                List<String> tmpCat = appProfile.getCategoriesList();
                // A null or empty category list puts the app under the localized "uncategorized"
                // label.
                if (null != tmpCat && tmpCat.size() != 0) {
                    categories.addAll(tmpCat);
                } else {
                    categories.add(ServiceContainer.getInstance().getPlatformManager().getContext().getString(R.string.uncategorized));
                }
            }
        }

        bundle.putBoolean("review_feature_enabled", isReviewSupported);
        // TreeSet and ArrayList are both Serializable, which the casts on the lists rely on.
        bundle.putSerializable("categories", categories);
        bundle.putSerializable("all_apps", (Serializable) allAppData);
        bundle.putSerializable("required_apps", (Serializable) requiredAppData);

        return bundle;
    }

    @Override
    protected String getJobName() {
        return "AppCatalogInfoJob";
    }
}
