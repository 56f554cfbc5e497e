/*
 * Keeps the single stored silent mode profile in step with the profile passed in. apply first
 * loads the existing SILENT_MODE profile from the Db. A null profile deletes the stored one. A
 * non-null profile creates or renames it, copies the signature and saves it. Audit entries are
 * written for both removal and application. remove deletes the stored profile and writes no audit
 * entry.
 */
package silentmode;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.SilentModeProfile;
import com.brarovia.mdm.v1.dto.GenericProfile;

import logging.AuditLogger;
import logging.ReportLogger;

/* Class for handling silent mode profile */
public class SilentModeProfileHandler {
    private static final ReportLogger LOGGER = ReportLogger.getInstance();
    private final Db db;

    public SilentModeProfileHandler(Db db) {
        this.db = db;
    }

    public void apply(GenericProfile profile) {
        Db db = this.db;
        DbEnum type = DbEnum.SILENT_MODE;
        // Loaded before the null check because both branches depend on whether a profile is
        // already stored.
        SilentModeProfile existing = (SilentModeProfile)db.getProfile(type);
        if (profile == null) {
            LOGGER.log(ReportLogger.infoLevel, SilentModeProfileHandler.class, "Received null Silent Mode profile");
            // A null profile with nothing stored leads to nothing beyond the log line.
            if (existing != null) {
                String text = existing.getProfileName();
                LOGGER.log(ReportLogger.infoLevel, SilentModeProfileHandler.class, "Deleting existing Silent Mode profile: " + text);
                this.db.deleteProfile(existing);
                // The audit text is built after deletion, using the id from the in-memory object.
                text = "Silent mode profile " + existing.getProfileId() + " is removed";
                AuditLogger.getInstance().onFlagCleared(5, true, text);
            }

        } else {
            LOGGER.log(ReportLogger.debugLevel, SilentModeProfileHandler.class, "Received Silent Mode profile: " + profile.getName());
            if (existing == null) {
                LOGGER.log(ReportLogger.infoLevel, SilentModeProfileHandler.class, "No Silent Mode profile found, will create new one");
                // getOrCreateProfile already receives the new name, so only the update branch
                // needs setProfileName.
                existing = (SilentModeProfile)this.db.getOrCreateProfile(profile.getName(), type);
            } else {
                LOGGER.log(ReportLogger.infoLevel, SilentModeProfileHandler.class, "Updating existing Silent Mode profile");
                existing.setProfileName(profile.getName());
            }

            // The signature is copied in both the create and the update cases.
            existing.setSignature(profile.getSignature());
            String message = "Silent mode profile " + profile.getName() + " is applied";
            // The audit entry is written before the save, so it is recorded whether or not
            // saveProfile succeeds. A failed save is only logged as an error.
            AuditLogger.getInstance().onFlagCleared(5, true, message);
            if (this.db.saveProfile(existing)) {
                LOGGER.log(ReportLogger.debugLevel, SilentModeProfileHandler.class, "Silent Mode profile saved");
            } else {
                LOGGER.log(ReportLogger.errorLevel, SilentModeProfileHandler.class, "Unable to save Silent Mode profile");
            }
        }
    }

    public void remove() {
        LOGGER.log(ReportLogger.infoLevel, SilentModeProfileHandler.class, "Deleting Silent Mode profile");
        SilentModeProfile profile = (SilentModeProfile)this.db.getProfile(DbEnum.SILENT_MODE);
        // Does nothing when no profile is stored.
        if (profile != null) {
            this.db.deleteProfile(profile);
        }
    }
}
