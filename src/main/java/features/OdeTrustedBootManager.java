package features;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;

import platform.PlatformException;

import logging.ReportLogger;

/**
 * A manager helper class to help persist and retrieve the state of ODE Trusted Boot
 * feature from the SQLCipher database.
 */
public class OdeTrustedBootManager {

    private final Db db;
    private final PlatformManager platformManager;
    private final ReportLogger logger = ReportLogger.getInstance();

    public OdeTrustedBootManager(Db db, PlatformManager platformManager) {
        this.db = db;
        this.platformManager = platformManager;
    }

    /**
     * Persists the ODE Trusted Boot state in the SQLCipher database when the config enables it.
     */
    public void syncTrustedBootState() throws PlatformException {
        logger.log(ReportLogger.infoLevel, OdeTrustedBootManager.class, "Going to update ODE Trusted Boot state in database");
        // The property may be absent or of any type. Its string form is parsed, so only "true",
        // ignoring case, enables the policy.
        Object odeTbPolicyObj = platformManager.getSystemProperties().get("enable.ode.trusted.boot.verification");
        boolean odeTbPolicyValue = false;
        if (odeTbPolicyObj != null) {
            odeTbPolicyValue = Boolean.parseBoolean(odeTbPolicyObj.toString());
        }

        // Only the enabled state is persisted. A false or missing property leaves the stored state
        // unchanged.
        if (odeTbPolicyValue) {
            persistTrustedBootState(true);
            logger.log(ReportLogger.infoLevel, OdeTrustedBootManager.class,
                "ODETrustedBootVerification is enabled and persisted. No restart will be needed for enabling Trusted boot policy.");
        }
    }

    /**
     * Persist the received odeTrustedBootStatus to SQLCipher
     * @param odeTrustedBootStatus status of the trusted boot feature
     */
    public void persistTrustedBootState(boolean odeTrustedBootStatus) {
        // The whole misc profile is read and saved back with one field changed.
        MiscDataProfile dbProfile = db.getProfile(DbEnum.MISC_DATA);
        dbProfile.setOdeTrustedBootState(odeTrustedBootStatus);
        db.saveProfile(dbProfile);
    }

    /**
     * Reads the saved ODE Trusted Boot state from SQLCipher.
     * @return status of trusted boot feature
     */
    public boolean getTrustedBootState() {
        // This assumes the misc profile exists. The result is the last value persisted.
        MiscDataProfile dbProfile = db.getProfile(DbEnum.MISC_DATA);
        return dbProfile.getOdeTrustedBootState();
    }
}
