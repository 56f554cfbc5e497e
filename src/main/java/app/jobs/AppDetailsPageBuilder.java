package app.jobs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.garrobex.ema.service.core.applications.ApkFileUtils;
import com.garrobex.ema.service.core.applications.AppReviewData2;
import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.core.applications.ReviewSummaryLoader;
import com.garrobex.ema.service.core.bdmicommand.config.AppInfo;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppData;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppDetails;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppDetailsPageStateData;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppReviewData;
import com.garrobex.emalib.util.ApplicationInstallStatus;

/**
 * Builds the details page of one assigned work app from its stored application profile. An app
 * whose profile is gone is reported as DELETED, which closes the page.
 */
public class AppDetailsPageBuilder {
    private final Db db;
    private final ApplicationStateManager appManager;
    private final PlatformManager platformManager;
    private final ReviewSummaryLoader appStore;

    public AppDetailsPageBuilder(Db db, ApplicationStateManager appManager, PlatformManager platformManager,
                                 ReviewSummaryLoader appStore) {
        this.db = db;
        this.appManager = appManager;
        this.platformManager = platformManager;
        this.appStore = appStore;
    }

    public AppDetailsPageStateData buildAppDetails(String appId) {
        final AppDetailsPageStateData state = new AppDetailsPageStateData();
        state.appData = new AppData();
        state.appDetails = new AppDetails();
        state.reviewData = new AppReviewData();
        state.appData.setPackageName(appId);

        final ApplicationProfile profile = db.getProfileByName(appId, DbEnum.APP);
        if (profile == null) {
            state.appData.setState(AppData.AppState.DELETED);
            return state;
        }

        // Apps not served by the store are downloaded from the server and installed here.
        final boolean hosted = !ApkFileUtils.isPlayStoreUrl(profile.getUri());
        final AppData appData = state.appData;
        appData.setTitle(profile.getName());
        appData.setDownloadUrl(profile.getVendorName());
        appData.setVersion(profile.getDescription());
        appData.setDescription(profile.getCategories());
        appData.setSelected(!AppInfo.AppType.MANDATORY.isAppType(profile.getDisposition()));
        appData.setUpdatable(hosted);
        appData.setState(getAppState(profile, hosted));
        if (!TextUtils.isEmpty(profile.getIcon())) {
            final byte[] icon = Base64.decode(profile.getIcon(), Base64.DEFAULT);
            appData.setIcon(BitmapFactory.decodeByteArray(icon, 0, icon.length));
        }

        state.appDetails.setSummary(getInstalledVersion(appId));
        state.appDetails.setTitle(profile.getPublishingDate());

        if (appStore.isReviewsSupported()) {
            final AppReviewData2 review = appStore.getReviewData(profile);
            if (review.getStatus() != null) {
                state.reviewData.setVerified(true);
                state.reviewData.setLiked(review.getStatus() == AppReviewData2.ReviewStatus.DISABLED);
                state.reviewData.setRecommended(review.getStatus() == AppReviewData2.ReviewStatus.PUBLIC);
                state.reviewData.setRating(review.getRating());
                state.reviewData.setReviewCount(review.getNumReviews());
            }
        }
        return state;
    }

    private AppData.AppState getAppState(ApplicationProfile profile, boolean hosted) {
        final ApplicationInstallStatus status = profile.getStatus();
        if (status == ApplicationInstallStatus.INSTALLED) {
            return AppData.AppState.INSTALLED;
        }
        if (status == ApplicationInstallStatus.INSTALLED_UPGRADE_AVAILABLE) {
            return AppData.AppState.HAS_UPDATE;
        }
        if (status == ApplicationInstallStatus.NOT_INSTALLABLE) {
            return AppData.AppState.NOT_APPLICABLE;
        }
        // A hosted app whose apk is already stored only waits for its install.
        if (hosted && !TextUtils.isEmpty(profile.getServerHostedApkFilePath())) {
            return appManager.isInstallInProgress()
                    ? AppData.AppState.INSTALLING : AppData.AppState.DOWNLOADED_NOT_INSTALLED;
        }
        return AppData.AppState.NOT_DOWNLOADED;
    }

    private String getInstalledVersion(String packageName) {
        try {
            final PackageInfo info = platformManager.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
