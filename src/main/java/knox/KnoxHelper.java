package knox;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EnrolProfile;

/**
 * Knox settings that the enrollment makes before the device is provisioned.
 */
public class KnoxHelper {
    private final Db db;

    public KnoxHelper(Db db) {
        this.db = db;
    }

    /**
     * Turns on Knox dual DAR (BelviVex) for the work profile. The provisioning bundle carries the
     * enrol profile's flag to the profile being created.
     */
    public void configureBelviVex() {
        EnrolProfile enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
        enrolProfile.setBelviVexEnabled("true");
        db.saveProfile(enrolProfile);
    }
}
