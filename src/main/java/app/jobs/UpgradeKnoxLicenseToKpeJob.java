package app.jobs;

import com.garrobex.ema.service.core.enrollment.KnoxKeyLicenseManager;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.MdmException;

import java.util.Map;

import app.ServiceContainer;
import app.device2.ServiceException;
import x1.KnoxLicenseEntry;
import logging.ReportLogger;

/**
 * Re-registers Knox with Knox Platform for Enterprise (KPE) Standard or Premium keys,
 * if the current activation does not use them yet.
 */
public class UpgradeKnoxLicenseToKpeJob extends Job {
    protected ReportLogger logger = ReportLogger.getInstance();

    public UpgradeKnoxLicenseToKpeJob(CompletionHandler completionHandler, JobPriority priority) {
        super(completionHandler, priority);
    }

    @Override
    protected void execute() {
        // Get the current licensing setup
        Db db = ServiceContainer.getInstance().getDb();
        // Get the license type used originally for Knox activation
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        // Stays none when there is no direct boot profile, and a none entitlement makes this job
        // do nothing.
        KnoxLicenseKeyType entitlement = KnoxLicenseKeyType.none;
        if (directBootProfile != null) {
            entitlement = directBootProfile.getKnoxLicenseType();
        }
        EnrolProfile enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
        ServerCapabilitiesProfile capabilitiesProfile =
                (ServerCapabilitiesProfile) db.findProfile(DbEnum.SERVER_CAPABILITIES);
        boolean retrieveCaCertificates = capabilitiesProfile.isCaCertificateRouteAvailable();

        // The darksite flag is saved before it is read below, so a server offering the CA
        // certificate route also skips the upgrade in this same run.
        if (retrieveCaCertificates && enrolProfile != null) {
            // A server offering the CA certificate route is stored as a darksite server
            enrolProfile.setIsDarksiteServer(true);
            db.saveProfile(enrolProfile);
        }

        // A missing enrol profile reads as false for both flags.
        boolean usingKpeKeys = enrolProfile != null && enrolProfile.isKnoxLicenseUsingKpeKeys();
        boolean isDarksiteServer = enrolProfile != null && enrolProfile.isDarksiteServer();

        // Nothing to do without an entitlement, with a dual license, when KPE keys are
        // already in use or for a darksite server
        if (entitlement != KnoxLicenseKeyType.none && entitlement != KnoxLicenseKeyType.kpedualdar &&
            !usingKpeKeys && !isDarksiteServer ) {
            // We have not yet registered Knox with the new Knox KPE platform keys
            // Register again
            try {
                KnoxKeyLicenseManager knm = new KnoxKeyLicenseManager(entitlement, ServiceContainer.getInstance().getMdmFactory());

                // Get the standard and / or premium keys for KPE in one pass
                Map<KnoxLicenseKeyType, KnoxLicenseEntry> keys = knm.getKnoxLicenseKey(false, enrolProfile.isDarksiteServer());

                // All and premium entitlements need the premium key, and standard needs the
                // standard key. Any other entitlement, or a missing key, returns without setting
                // the KPE flag, so a later run tries again.
                if ((entitlement == KnoxLicenseKeyType.all || entitlement == KnoxLicenseKeyType.premium) &&
                    keys.containsKey(KnoxLicenseKeyType.premium)) {
                    // Register using Knox Premium key with Platform Manager
                    ServiceContainer.getInstance().getPlatformManager().reactivateKnoxPremiumKey(keys.get(KnoxLicenseKeyType.premium).getLicenseContent());

                    enrolProfile.setKnoxLicenseKpePremiumId(keys.get(KnoxLicenseKeyType.premium).getLicenseKeyId());
                } else if (entitlement == KnoxLicenseKeyType.standard &&
                           keys.containsKey(KnoxLicenseKeyType.standard)) {
                    // Register using Knox Standard key with Platform Manager
                    ServiceContainer.getInstance().getPlatformManager().reactivateKnoxStandardKey(keys.get(KnoxLicenseKeyType.standard).getLicenseContent());

                    enrolProfile.setKnoxLicenseKpeStandardId(keys.get(KnoxLicenseKeyType.standard).getLicenseKeyId());
                } else {
                    // The retrieved keys do not match the Knox license type registered during activation
                    return;
                }

                // Persist in database that the usage of the keys is now KPE
                enrolProfile.setKnoxLicenseUsingKpeKeys(true);
                // This is reached only after a successful registration. A ServiceException skips
                // it, so the flag stays false.
                db.saveProfile(enrolProfile);

            } catch (ServiceException | MdmException e) {
                // The exception is logged and not rethrown, so the job ends without registering.
                logger.log(ReportLogger.errorLevel, UpgradeKnoxLicenseToKpeJob.class, "Cannot reactivate Knox with new license keys");
            }

        }
    }
    
    @Override
    protected String getJobName() {
        return "UpgradeKnoxLicenseToKpeJob";
    }
}
