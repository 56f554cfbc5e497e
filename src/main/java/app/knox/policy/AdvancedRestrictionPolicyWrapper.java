package app.knox.policy;

import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

/**
 * Logs each Knox AdvancedRestrictionPolicy call: the ObriZo mode and its state (-1 when not supported), and ODE
 * trusted boot verification.
 */
public class AdvancedRestrictionPolicyWrapper extends KnoxPolicyWrapper {

    private final AdvancedRestrictionPolicy policy;

    public AdvancedRestrictionPolicyWrapper(AdvancedRestrictionPolicy policy) {
        this.policy = policy;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_AdvancedRestrictionPolicy.";
    }

    public boolean setObriZo(boolean enable) {
        logCall("setObriZo. " + enable);
        return policy.setObriZo(enable);
    }

    public int getObriZoState() {
        logCall("getObriZoState()");
        return policy.getObriZoState();
    }

    public boolean isOdeTrustedBootVerificationEnabled() {
        logCall("isOdeTrustedBootVerificationEnabled()");
        return policy.isOdeTrustedBootVerificationEnabled();
    }

    public boolean setOdeTrustedBootVerification(boolean enable) {
        logCall("setOdeTrustedBootVerification. " + enable);
        return policy.setOdeTrustedBootVerification(enable);
    }
}
