package features;

import android.text.TextUtils;

import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.emalib.util.BDMIUtils;

import logging.ReportLogger;

/**
 * Static helpers that update security fields kept in the direct boot and misc profiles.
 */
public final class SecurityStateUtils {

    private static final ReportLogger logger = ReportLogger.getInstance();

    /**
     * SecurityStateUtils constructor.
     */
    private SecurityStateUtils() {
    }

    /**
     * Stores the security trust claim in the direct boot profile, or removes it when empty.
     *
     * @param securityTrustClaim security trust claim
     */
    public static void storeSecurityTrustClaim(String securityTrustClaim) {
        // The value is logged before it is stored, even when it is empty.
        logger.log(ReportLogger.infoLevel, SecurityStateUtils.class, "Persisted securityTrustClaim value: " + securityTrustClaim);
        final Db db = ServiceContainer.getInstance().getDb();
        final DirectBootProfile dbProfile = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        // Null and empty both remove the claim, so an empty claim is never stored.
        if (!TextUtils.isEmpty(securityTrustClaim)) {
            dbProfile.setSecurityTrustClaim(securityTrustClaim);
        } else {
            dbProfile.removeSecurityTrustClaim();
        }
        db.saveProfile(dbProfile);
    }

    /**
     * Clears the certificate declined state and, unless re-enrolling, the certificate and root fingerprints.
     */
    public static void clearCertificateState() {
        final Db db = ServiceContainer.getInstance().getDb();
        final MiscDataProfile miscProfile = db.getProfile(DbEnum.MISC_DATA);
        // The declined flag is saved first and on its own, so it is cleared on re-enrolment too.
        miscProfile.removeCertificateDeclined();
        db.saveProfile(miscProfile);
        // keep the fingerprints on re-enrolment
        if (!BDMIUtils.isReEnrol()) {
            // Both fingerprints are removed together and written in one save.
            final DirectBootProfile directBootProfile = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
            directBootProfile.removeCertificateFingerprint();
            directBootProfile.removeRootFingerprint();
            db.saveProfile(directBootProfile);
        }
    }

}
