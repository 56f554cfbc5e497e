/*
 * Extends the standard update-policy manager so that vendor update policies reach the Knox
 * restriction policy. The constructor builds a DeviceManagerWrapper with the Knox-support flag and
 * wraps its restriction policy. applyVendorUpdatePolicy forwards the name and bundle to
 * setAllowedFOTAVersion, and OS update modes and freeze periods stay with the parent class.
 */
package app.policy2;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.RestrictionPolicyAdapter;

public class RestrictedUpdatePolicyManager extends UpdatePolicyManager {
    private final RestrictionPolicyAdapter knoxClient;

    public RestrictedUpdatePolicyManager(Context context, ComponentName componentName, boolean isKnoxSupported) {
        super(context, componentName);
        DeviceManagerWrapper deviceManagerWrapper = new DeviceManagerWrapper(isKnoxSupported, context);
        knoxClient = new RestrictionPolicyAdapter(deviceManagerWrapper.getRestrictionPolicy2());
    }

    @Override
    public void applyVendorUpdatePolicy(String knoxPolicyName, Bundle knoxPolicyBundle) {
        knoxClient.setAllowedFOTAVersion(knoxPolicyName, knoxPolicyBundle);
    }
}
