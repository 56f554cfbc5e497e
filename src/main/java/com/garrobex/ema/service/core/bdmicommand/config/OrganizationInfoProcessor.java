package com.garrobex.ema.service.core.bdmicommand.config;

import com.garrobex.ema.service.core.config.ConfigSignatureType;
import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;

/**
 * Organization information (tenant details and support messages) stored from the server's
 * configuration task.
 */
public class OrganizationInfoProcessor {
    private final Db db;

    public OrganizationInfoProcessor(Db db, ConfigTaskIdEnum taskId) {
        this.db = db;
    }

    /**
     * Drops the stored organization information and its signature, so the next configuration
     * from the server is applied again in full.
     */
    public void deleteAllProfiles() {
        db.clearProfiles(DbEnum.ORGANIZATION_INFO);
        ConfigSignatureType.ORGANIZATION_INFO.remove();
    }
}
