package enrollment;

import app.ServiceContainer;
import app.config.PersonalSideActionException;

import activation.PasswordTokenHandler;

import misabex.MisaBexApplier;

import password.PasswordPolicy;
import g0.PasswordPolicyException;

import z1.ReportLogger;

/**
 * Applies password policy and reset tokens for the given management type.
 */
public class PasswordResetHelper {
    private final ReportLogger logger = ReportLogger.getInstance();

    private void applyPasswordPolicy(String managementType) throws PasswordPolicyException {
        ServiceContainer serviceContainer = ServiceContainer.getInstance();
        PasswordPolicy password = serviceContainer.getPlatformManager().getPasswordPolicy();
        MisaBexApplier policyApplier = serviceContainer.getPolicyApplier();
        // Apply a temporary screen timeout while the policy changes, then restore the previous one
        int timeout = policyApplier.applyScreenTimeout(600);
        // AFW full control and user privacy enforce defaults only when an AFW password is set, and
        // relax restrictions when user privacy is enforced. All other types always enforce
        // defaults.
        if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementType) || "AFW_USER_PRIVACY".equalsIgnoreCase(managementType)) {
            if (policyApplier.isAfwPasswordSet()) {
                password.enforceDefaults();
            }
            if (policyApplier.isUserPrivacyEnforced()) {
                password.setRestrictions(false);
            }
        } else {
            password.enforceDefaults();
        }
        // applyScreenTimeout returns the previous value, which is put back here.
        policyApplier.applyScreenTimeout(timeout);
    }

    private void setPasswordResetTimeout() throws PasswordPolicyException {
        ServiceContainer.getInstance().getPolicyApplier().setMultiFactorAuth(900000L, false);
    }

    public void applyResetPolicy(String managementType) throws PasswordPolicyException {
        // The multi-factor timeout is set before the password policy is applied.
        setPasswordResetTimeout();
        applyPasswordPolicy(managementType);
    }

    public void createResetTokens() throws PersonalSideActionException {
        PasswordTokenHandler passwordTokenHandler = ServiceContainer.getInstance().getPasswordTokenHandler();
        try {
            passwordTokenHandler.createPasswordTokens();
        } catch (PasswordPolicyException e) {
            this.logger.logError(ReportLogger.errorLevel, PasswordResetHelper.class, "Unable to create password reset tokens", e);
        }
    }
}
