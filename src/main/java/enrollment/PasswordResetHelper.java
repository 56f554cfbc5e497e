/*
 * Applies password policy around a password reset and creates reset tokens. `applyResetPolicy`
 * first sets the multi-factor value, then enforces password quality according to the management
 * type. Enforcement runs with a temporary screen timeout in place. `createResetTokens` asks the
 * auth helper for password tokens and logs a policy failure instead of passing it on.
 */
package enrollment;

import app.ServiceContainer;
import app.config.PersonalSideActionException;

import activation.PasswordTokenHandler;

import misabex.MisaBexApplier;

import password.PasswordPolicy2;
import password.PasswordPolicyException;
import policy.PolicyException;

import logging.ReportLogger;

public class PasswordResetHelper {
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * For `AFW_FULL_CONTROL` and `AFW_USER_PRIVACY`, either enforcement call, both or neither may
     * run depending on the applier's state. Every other management type always enforces the
     * required quality.
     */
    private void applyPasswordPolicy(String managementType) throws PolicyException {
        ServiceContainer serviceContainer = ServiceContainer.getInstance();
        PasswordPolicy2 password = serviceContainer.getPlatformManager().getPolicyManager();
        MisaBexApplier policyApplier = serviceContainer.getPolicyApplier();
        // Apply a temporary screen timeout while the policy changes, then restore the previous one
        int timeout = policyApplier.applyScreenTimeout(600);
        try {
        if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementType) || "AFW_USER_PRIVACY".equalsIgnoreCase(managementType)) {
            if (policyApplier.isAfwPasswordSet()) {
                password.enforceRequiredPasswordQuality();
            }
            if (policyApplier.isUserPrivacyEnforced()) {
                password.enforcePasswordQuality(false);
            }
        } else {
            password.enforceRequiredPasswordQuality();
        }
        } finally {
            // The saved timeout is restored even when enforcement throws.
            policyApplier.applyScreenTimeout(timeout);
        }
    }

    private void setPasswordResetTimeout() throws PasswordPolicyException {
        ServiceContainer.getInstance().getPolicyApplier().setMultiFactorAuth(900000L, false);
    }

    /**
     * The multi-factor value is set before quality enforcement, and an exception from it skips
     * enforcement entirely.
     */
    public void applyResetPolicy(String managementType) throws PolicyException {
        setPasswordResetTimeout();
        applyPasswordPolicy(managementType);
    }

    public void createResetTokens() throws PersonalSideActionException {
        PasswordTokenHandler passwordTokenHandler = ServiceContainer.getInstance().getAuthHelper();
        try {
            passwordTokenHandler.createPasswordTokens();
        } catch (PolicyException e) {
            this.logger.logError(ReportLogger.errorLevel, PasswordResetHelper.class, "Unable to create password reset tokens", e);
        }
    }
}
