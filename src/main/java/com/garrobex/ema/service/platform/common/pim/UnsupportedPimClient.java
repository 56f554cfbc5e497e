/*
 * Fallback PIM client for a client type the service does not support. It reports that no account
 * exists, only logs warnings when asked to add or remove accounts, and ignores configuration
 * updates. Its one real duty is returning the device id it was constructed with.
 */
package com.garrobex.ema.service.platform.common.pim;

import android.content.Context;

import java.util.Map;

import app.config.PermissionRequester;

import logging.ReportLogger;

public class UnsupportedPimClient extends BasePimClient {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final String deviceId;

    public UnsupportedPimClient(Context context, String str, PermissionRequester permissionRequester) {
        super(permissionRequester);
        this.deviceId = str;
    }

    /**
     * Does nothing, so settings passed here have no effect on this client.
     */
    public void updateConfig(PimSettings pimSettings, long j) {
    }

    @Override // com.garrobex.ema.service.platform.common.pim.BasePimClient
    public PimType getType() {
        return PimType.UNSUPPORTED;
    }

    @Override // com.garrobex.ema.service.platform.common.pim.BasePimClient
    public boolean accountExists(String str) {
        // Always false, whatever account name is given.
        return false;
    }

    @Override // com.garrobex.ema.service.platform.common.pim.BasePimClient
    public void addAccount(PimSettings pimSettings, Map<String, Boolean> map, boolean z) {
        this.logger.log(ReportLogger.warningLevel, UnsupportedPimClient.class, "Unable to apply config. Unknown client type: " + getType().name());
    }

    @Override // com.garrobex.ema.service.platform.common.pim.BasePimClient
    public void removeAccount(PimSettings pimSettings, Map<String, Boolean> map) {
        this.logger.log(ReportLogger.warningLevel, UnsupportedPimClient.class, "Unable to remove config. Unknown client type: " + getType().name());
    }

    @Override
    public String getDeviceId() throws PimClientException {
        String str = this.deviceId;
        if (str != null) {
            return str;
        }
        throw new PimClientException("Empty EAS deviceId - not yet available.");
    }
}
