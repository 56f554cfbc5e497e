/*
 * Logs and forwards email permission checks and changes to an EmailPolicy. Account addition is
 * allowed or queried device-wide, while settings changes are allowed or queried per account id.
 * Results come back unchanged.
 */
package app.knox.policy;

import com.samsung.android.knox.accounts.EmailPolicy;

public class EmailPolicyWrapper extends BaseWrapper {

    private final EmailPolicy delegate;

    public EmailPolicyWrapper(EmailPolicy delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_EmailPolicy.";
    }

    public boolean isEmailSettingsChangeAllowed(long accountId) {
        log("isEmailSettingsChangeAllowed: " + accountId);
        return delegate.isEmailSettingsChangeAllowed(accountId);
    }

    public boolean isAccountAdditionAllowed() {
        log("isAccountAdditionAllowed()");
        return delegate.isAccountAdditionAllowed();
    }

    public boolean allowEmailSettingsChange(boolean allow, long accountId) {
        // Logs the flag and the account id in the same order as the parameters, before the
        // delegate applies them.
        log("allowEmailSettingsChange. " + allow + ", " + accountId);
        return delegate.allowEmailSettingsChange(allow, accountId);
    }

    public boolean allowAccountAddition(boolean allow) {
        log("allowAccountAddition. " + allow);
        return delegate.allowAccountAddition(allow);
    }
}
