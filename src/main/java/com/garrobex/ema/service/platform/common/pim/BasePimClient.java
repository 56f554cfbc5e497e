package com.garrobex.ema.service.platform.common.pim;

import app.config.PermissionRequester;

/**
 * Base of the PIM managers that serve an account stack they do not control (such as an unknown
 * client type).
 */
public abstract class BasePimClient extends PimManager {

    public BasePimClient(final PermissionRequester permissionRequester) {
        super(permissionRequester);
    }
}
