/*
 * Wraps a Knox EmailPolicy. Each method logs its name and arguments through the inherited log
 * call, then forwards the call unchanged and returns the policy's boolean result.
 */
package com.garrobex.ema.service.platform.knox.policy;

import app.knox.policy.BaseWrapper;

import com.samsung.android.knox.accounts.EmailPolicy;

public class EmailPolicyProxy extends BaseWrapper {

    private final EmailPolicy emailPolicy;

    public EmailPolicyProxy(EmailPolicy emailPolicy) {
        this.emailPolicy = emailPolicy;
    }

    public boolean isEmailSettingsChangeAllowed(long policyId) {
        log("isEmailSettingsChangeAllowed: " + policyId);
        return emailPolicy.isEmailSettingsChangeAllowed(policyId);
    }

    public boolean isAccountAdditionAllowed() {
        log("isAccountAdditionAllowed()");
        return emailPolicy.isAccountAdditionAllowed();
    }

    public boolean allowEmailSettingsChange(boolean allow, long policyId) {
        log("allowEmailSettingsChange. " + allow + ", " + policyId);
        // The argument order, allow then policyId, matches the Knox call, which is the reverse of
        // isEmailSettingsChangeAllowed's single-id form.
        return emailPolicy.allowEmailSettingsChange(allow, policyId);
    }

    public boolean allowAccountAddition(boolean allowFlag) {
        log("allowAccountAddition. " + allowFlag);
        return emailPolicy.allowAccountAddition(allowFlag);
    }

    @Override
    protected String getLogPrefix() {
        // Overrides the base wrapper's prefix hook with a fixed string.
        return "calling OneSDK_EmailPolicy.";
    }
}
