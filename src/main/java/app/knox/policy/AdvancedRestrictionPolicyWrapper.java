package app.knox.policy;

import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

/**
 * Logs each Knox AdvancedRestrictionPolicy call: the Common Criteria (CC) mode and its state (-1 when not supported), and ODE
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

    public boolean setCcMode(boolean enable) {
        logCall("setCcMode. " + enable);
        return policy.setCCMode(enable);
    }

    public int getCcModeState() {
        logCall("getCcModeState()");
        return policy.getCCModeState();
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
