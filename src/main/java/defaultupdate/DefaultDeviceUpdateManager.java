package defaultupdate;

import android.os.Bundle;

import com.garrobex.ema.service.platform.common.srrestriction.FreezePeriodsDTO;

import java.util.List;

import updates.UpdatePolicyHandler;
import z1.ReportLogger;

/**
 * Update handler for activation types that have no control over system updates: policies are
 * logged and not applied.
 */
public class DefaultDeviceUpdateManager implements UpdatePolicyHandler {
    private static final ReportLogger logger = ReportLogger.getInstance();
    private final String activationType;

    public DefaultDeviceUpdateManager(String activationType) {
        this.activationType = activationType;
    }

    @Override
    public void applyVendorUpdatePolicy(String policyType, Bundle parameters) {
        logger.log(ReportLogger.infoLevel, getClass(),
                "Vendor update policy " + policyType + " not supported for " + activationType);
    }

    @Override
    public void applyUpdatePolicy(int updateMode, int updateWindowStart, int updateWindowEnd,
            List<FreezePeriodsDTO> freezePeriods) {
        logger.log(ReportLogger.infoLevel, getClass(), "Update policy not supported for " + activationType);
    }
}
