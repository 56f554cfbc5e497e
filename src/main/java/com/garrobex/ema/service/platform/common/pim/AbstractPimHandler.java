/*
 * Gives PIM handlers no-op defaults for the constructor and retry configuration. applyChanges
 * ignores the old settings and passes the new ones straight to the subclass's applySettings.
 */
package com.garrobex.ema.service.platform.common.pim;

import java.util.Map;

import app.config.PermissionRequester;

/**
 * Base PIM handler with default implementations of some common methods.
 */

public abstract class AbstractPimHandler implements PimHandler {

    public AbstractPimHandler(final PermissionRequester permissionRequester) {
    }

    @Override
    public void configureRetry(long maxRetryCount, boolean retryEnabled) {
    }

    @Override
    public void applyChanges(PimSettings oldSettings, PimSettings newSettings, Map<String, Boolean> settingsToUpdate, boolean isLegacyKnoxHandler) throws PimException {
        // The last flag is forwarded unchanged as isLegacyKnoxHandler.
        applySettings(newSettings, settingsToUpdate, isLegacyKnoxHandler);
    }
}
