/*
 * Passes a user identity item to the container's user identity saver when processed.
 */
package com.garrobex.ema.service.core.bdmicommand.config;

import app.ServiceContainer;

import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.persistence.Db;
import com.brarovia.mdm.v1.dto.ProfileConfigItem;
import com.brarovia.mdm.v1.dto.UserIdentity;

public class UserIdentityProcessor extends ConfigProcessor {
    private final UserIdentity identity;

    public UserIdentityProcessor(final ProfileConfigItem item, final String name, final Db db, final ConfigTaskIdEnum taskId) {
        super(name, db, taskId);

        // Any other item type leaves identity null, and process() still passes that null to save.
        identity = item instanceof UserIdentity ? (UserIdentity)item : null;
    }

    @Override
    protected void process() {
        ServiceContainer.getInstance().getUserIdentitySaver().save(identity);
    }
}
