package updates;

import android.os.Bundle;

import com.garrobex.ema.service.platform.common.srrestriction.FreezePeriodsDTO;

import java.util.List;

/**
 * Applies the OS update policy that the server sends: the update mode with its maintenance window and freeze
 * periods, and a vendor-specific update policy.
 */
public interface UpdatePolicyHandler {
    void applyVendorUpdatePolicy(String policyType, Bundle parameters);

    void applyUpdatePolicy(int updateMode, int updateWindowStart, int updateWindowEnd, List<FreezePeriodsDTO> freezePeriods);
}
