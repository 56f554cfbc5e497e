/*
 * Records the platform activation flag in two places: it loads the direct-boot profile, sets and
 * saves the flag there, then passes the same value to the platform manager.
 */
package com.garrobex.ema.service.core.enrollment;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.PlatformManager;

public class EnrollmentUtil
{
    public static void setPlatformActivated(Db db, PlatformManager platformManager, boolean activated) {
        final DirectBootProfile data = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        data.setPlatformActivated(activated);
        // The profile is saved before the manager is told, so a save that throws leaves the
        // manager unchanged.
        db.saveProfile(data);
        platformManager.setActivated(activated);
    }
}
