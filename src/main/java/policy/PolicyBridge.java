/*
 * Implements UpdatePolicyHandler on top of a RestrictionPolicyAdapter, which the constructor
 * builds from the restriction policy of a DeviceManagerWrapper created with the given flag and
 * context. applyVendorUpdatePolicy hands the version string and bundle straight to the adapter's
 * setAllowedFOTAVersion.
 */
package policy;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.ema.service.platform.common.srrestriction.FreezePeriodsDTO;

import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.RestrictionPolicyAdapter;
import updates.UpdatePolicyHandler;

import java.util.List;

public class PolicyBridge implements UpdatePolicyHandler {
    private final RestrictionPolicyAdapter adapter;

    public PolicyBridge(Context context, boolean flag) {
        // The adapter is created once here and reused for every later call on this instance.
        adapter = new RestrictionPolicyAdapter(new DeviceManagerWrapper(flag, context).getRestrictionPolicy2());
    }

    @Override // updates.UpdatePolicyHandler
    public void applyUpdatePolicy(int mode, int start, int end, List<FreezePeriodsDTO> list) {
    }

    @Override // updates.UpdatePolicyHandler
    public void applyVendorUpdatePolicy(String version, Bundle bundle) {
        adapter.setAllowedFOTAVersion(version, bundle);
    }
}
