/*
 * Turns Knox bulk-enrollment intents into app actions. sendUnenroll broadcasts an UNENROLL intent,
 * using the app secret from the incoming extras or, if that is empty, from the UMC launch config.
 * handleBulkEnrollment copies the UMC launch config values into the stored bulk profile, saves it,
 * and opens the splash screen with login details. Both call UmcLaunchConfig.load() before reading
 * its getters.
 */
package enrollment;

import app.ServiceContainer;
import app.config.ActivityLauncher;
import app.config.PayloadException;
import app.config.UmcLaunchConfig;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.ema.service.persistence.BulkProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.ui.SplashScreenActivity;
import com.garrobex.emalib.util.SecureCharValue;

import logging.ReportLogger;

public class BulkEnrollmentHandler {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;
    private final PlatformManager platformManager;

    public BulkEnrollmentHandler(Db db, PlatformManager platformManager) {
        this.db = db;
        this.platformManager = platformManager;
    }

    public void sendUnenroll(Intent intent) {
        // Missing extras become an empty Bundle so the lookups return null instead of throwing;
        // the outgoing DEVICE_ID is then null.
        Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String appKey = bundle.getString("com.sec.enterprise.knox.intent.extra.APP_SECRET");

        // The UMC secret is used only when the extra is absent or empty.
        if (TextUtils.isEmpty(appKey)) {
            // try to get the UMC secret
            UmcLaunchConfig umcLaunchConfig = ServiceContainer.getInstance().getPlatformManager().getUmcLaunchConfig();
            umcLaunchConfig.load();
            appKey = umcLaunchConfig.getAppSecret();
        }

        // This is checked again because the UMC config can also give an empty secret.
        if (!TextUtils.isEmpty(appKey)) {
            Intent unenrollIntent = new Intent("com.sec.enterprise.knox.intent.action.UNENROLL");
            unenrollIntent.putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID",
                    bundle.getString("com.sec.enterprise.knox.intent.extra.DEVICE_ID"));
            unenrollIntent.putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", appKey);
            platformManager.getActivityLauncher().sendBroadcast(unenrollIntent);
        } else {
            logger.log(ReportLogger.warningLevel, BulkEnrollmentHandler.class, "bulk secret not available: cannot broadcast UNENROLL intent");
        }
    }

    public void handleBulkEnrollment(Intent launchingIntent) {
        Bundle bundle = launchingIntent.getExtras();
        // Without extras nothing is loaded, saved or launched.
        if (bundle == null) {
            return;
        }

        BulkProfile bulkProfile = (BulkProfile) db.loadProfile(DbEnum.BULK_DATA);

        UmcLaunchConfig umcLaunchConfig = ServiceContainer.getInstance().getPlatformManager().getUmcLaunchConfig();
        try {
            umcLaunchConfig.load();
            bulkProfile.setBulkHost(umcLaunchConfig.getAppUrl());
            bulkProfile.setCertificateThumbPrint(umcLaunchConfig.getCfPrint());
            bulkProfile.setSTC(umcLaunchConfig.getStc());
            bulkProfile.setCACertificateThumbPrint(umcLaunchConfig.getCaCfPrint());
            bulkProfile.setBulkUsername(umcLaunchConfig.getUserName());
            bulkProfile.setUMCSecret(umcLaunchConfig.getAppSecret());
            // The flag is set last, so if an earlier getter throws, the flag keeps its stored
            // value. Fields set before the failure are still changed in memory.
            bulkProfile.setBulkEnrollment(true);
        } catch (NullPointerException | PayloadException npe) {
            logger.logException(ReportLogger.warningLevel,
                    BulkEnrollmentHandler.class, "An exception occurred "
                            + "while retrieving data from the UMC content provider", npe);
        }

        // The flag comes from this run or from an earlier saved profile, so a failed load this
        // time can still lead to a save and launch.
        if (bulkProfile.isBulkEnrollment()) {
            db.saveProfile(bulkProfile);

            // The launch extras depend on whether the UMC config holds a password.
            SecureCharValue secureCharValue = umcLaunchConfig.getPassword();
            if (secureCharValue != null) {
                try {
                    ActivityLauncher activityLauncher = platformManager.getActivityLauncher();
                    Bundle launchBundle = new Bundle();
                    launchBundle.putParcelable("Password", secureCharValue);
                    launchBundle.putString("Login", bulkProfile.getBulkUsername());
                    launchBundle.putString("Server", bulkProfile.getBulkHost());
                    launchBundle.putBoolean("isBulkEnrollment", true);
                    launchBundle.putString("com.sec.enterprise.knox.intent.extra.APP_SECRET", bulkProfile.getUMCSecret());
                    activityLauncher.launchActivity(SplashScreenActivity.class, true, launchBundle, true);
                } finally {
                    // This wipe runs whether or not the launch throws.
                    secureCharValue.wipe();
                }
            } else {
                // This branch gets the launcher from the ServiceContainer's platform manager, not
                // the injected one.
                ActivityLauncher activityLauncher = ServiceContainer.getInstance().getPlatformManager().getActivityLauncher();
                Bundle launchBundle = new Bundle();
                launchBundle.putBoolean("isBulkEnrollment", true);
                // This branch sends the user name under "bulkUsername" rather than "Login", and
                // sends no password.
                launchBundle.putString("bulkUsername", bulkProfile.getBulkUsername());
                launchBundle.putString("Server", bulkProfile.getBulkHost());
                launchBundle.putString("com.sec.enterprise.knox.intent.extra.APP_SECRET", bulkProfile.getUMCSecret());
                activityLauncher.launchActivity(SplashScreenActivity.class, true, launchBundle, true);
            }
        }
    }
}
