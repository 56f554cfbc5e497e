/*
 * Copies managed app-configuration values from the platform restrictions service into the stored
 * bulk profile, but only while the device is not yet activated. `readAppConfig` loads the bulk
 * profile, lets `applyBundleValues` copy each recognised key into both a field and the profile,
 * then decides from the collected URL and perimeter ID whether to mark zero-touch and
 * Android-management enrollment before saving. The six string fields are instance state and are
 * never cleared, so a later call on the same object still sees values from an earlier one for keys
 * its bundle lacks.
 */
package enrollment;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import app.device2.ActivationChecker;
import app.config.ResourceProvider;

import com.garrobex.ema.service.persistence.BulkProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.platform.PlatformManager;
import com.brarovia.mobilefusion.client.R;

import java.util.logging.Level;

import logging.ReportLogger;

public class AppConfigReader {
    private final Context context;
    private final Db db;
    private final ReportLogger logger = ReportLogger.getInstance();
    private final ResourceProvider resources;
    private String url = "";
    private String userId = "";
    private String secret = "";
    private String trustClaim = "";
    private String caThumbprint = "";
    private String perimeterId = "";

    /**
     * The resource provider is fetched once here and later supplies the default URL and perimeter
     * strings that the enrollment check compares against.
     */
    public AppConfigReader(Context context, Db db, PlatformManager platformManager) {
        this.context = context;
        this.db = db;
        this.resources = platformManager.getResourceProvider();
    }

    /**
     * A key is applied only when it is present in the bundle, and each one writes the same value
     * to both the matching field and the profile; absent keys leave both untouched.
     */
    private void applyBundleValues(Bundle bundle, BulkProfile bulkProfile) {
        if (bundle.containsKey("url")) {
            String value = bundle.getString("url");
            this.url = value;
            bulkProfile.setAndroidMgmtUrl(value);
            this.logger.log(ReportLogger.debugLevel, AppConfigReader.class, "Reading in appConfig - url");
        }
        if (bundle.containsKey("userId")) {
            String value = bundle.getString("userId");
            this.userId = value;
            bulkProfile.setAndroidMgmtUserId(value);
            this.logger.log(ReportLogger.debugLevel, AppConfigReader.class, "Reading in appConfig - userId");
        }
        if (bundle.containsKey("secret")) {
            String value = bundle.getString("secret");
            this.secret = value;
            bulkProfile.setAndroidMgmtPassword(value);
            this.logger.log(ReportLogger.debugLevel, AppConfigReader.class, "Reading in appConfig - secret");
        }
        if (bundle.containsKey("securityTrustClaim")) {
            String value = bundle.getString("securityTrustClaim");
            this.trustClaim = value;
            bulkProfile.setSTC(value);
            this.logger.log(ReportLogger.debugLevel, AppConfigReader.class, "Reading in appConfig - stc");
        }
        if (bundle.containsKey("caCFPrint")) {
            String value = bundle.getString("caCFPrint");
            this.caThumbprint = value;
            bulkProfile.setCACertificateThumbPrint(value);
            this.logger.log(ReportLogger.debugLevel, AppConfigReader.class, "Reading in appConfig - caCfPrint");
        }
        if (bundle.containsKey("perimeterId")) {
            String value = bundle.getString("perimeterId");
            this.perimeterId = value;
            bulkProfile.setAndroidMgmtPerimeterId(value);
            this.logger.log(ReportLogger.debugLevel, AppConfigReader.class, "Reading in appConfig - perimeterId");
        }
    }

    public void readAppConfig() {
        if (ActivationChecker.getInstance().isActivated()) {
            return;
        }
        ReportLogger reportLogger = ReportLogger.getInstance();
        Level level = ReportLogger.infoLevel;
        reportLogger.log(level, AppConfigReader.class, "*** - reading in appConfig");
        // "restrictions" is the `Context.RESTRICTIONS_SERVICE` name, so this yields the app's
        // managed restrictions bundle.
        Bundle applicationRestrictions = ((RestrictionsManager) this.context.getSystemService("restrictions")).getApplicationRestrictions();
        // With no restrictions, the profile is loaded and saved back without any change, so no
        // enrollment flags are touched.
        if (applicationRestrictions == null || applicationRestrictions.isEmpty()) {
            BulkProfile bulkProfile = (BulkProfile) this.db.loadProfile(DbEnum.BULK_DATA);
            this.db.saveProfile(bulkProfile);
            return;
        }
        BulkProfile bulkProfile2 = (BulkProfile) this.db.loadProfile(DbEnum.BULK_DATA);
        this.logger.log(level, AppConfigReader.class, "Reading in appConfig");
        applyBundleValues(applicationRestrictions, bulkProfile2);
        if (!this.url.isEmpty() && !this.url.equals(this.resources.getString(R.string.am_url_default)) && !this.perimeterId.equals(this.resources.getString(R.string.am_perimeterId_default))) {
            bulkProfile2.setZeroTouchEnrollment(true);
            bulkProfile2.setAndroidMgmtEnrollment(true);
        }
        this.db.saveProfile(bulkProfile2);
    }
}
