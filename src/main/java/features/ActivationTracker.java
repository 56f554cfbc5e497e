package features;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;

import java.util.Date;

import logging.ReportLogger;

/**
 * Records in the report log each activation that completed, with its type and time.
 */
public class ActivationTracker {
    private static final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;

    public ActivationTracker(Db db) {
        this.db = db;
    }

    public void onActivationCompleted() {
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        EnrolProfile enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
        logger.log(ReportLogger.infoLevel, ActivationTracker.class, "Activation completed: "
                + directBootProfile.getManagementType() + " at " + new Date(enrolProfile.getActivationTime()));
    }
}
