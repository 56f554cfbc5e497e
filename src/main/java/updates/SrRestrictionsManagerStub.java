/*
 * Implements UpdatePolicyHandler with empty methods, so neither system nor vendor update
 * restrictions are applied. The constructor only logs a warning that names the activation type it
 * was created for.
 */
package updates;

import android.os.Bundle;

import com.garrobex.ema.service.platform.common.srrestriction.FreezePeriodsDTO;

import java.util.List;

import logging.ReportLogger;

public class SrRestrictionsManagerStub implements updates.UpdatePolicyHandler {

    public SrRestrictionsManagerStub(String activationType) {
        ReportLogger.getInstance().log(ReportLogger.warningLevel,
                SrRestrictionsManagerStub.class,
                "SrRestrictionsManager has no implementation for current activation type " + activationType);
    }

    @Override
    public void applyUpdatePolicy(int type, int start, int end, List<FreezePeriodsDTO> freezePeriods)  {
    }

    @Override
    public void applyVendorUpdatePolicy(String restriction, Bundle values)  {
    }
}
