/*
 * Wraps a Knox container BasePasswordPolicy so each call first writes a debug line through the
 * inherited logCall, then passes its arguments to the policy. The two methods that take a reset
 * token receive it GCM-encrypted. They decrypt it with a new CryptoHelper just before the policy
 * call and turn a decryption failure into a PolicyException after an error log. Token log lines
 * hold only the admin's short name, never the token or the password. Getters whose names end in 2
 * log the policy method name without the suffix.
 */
package app.knox.policy;

import android.content.ComponentName;

import com.garrobex.emalib.util.CryptoHelper;
import com.garrobex.emalib.util.SecureCharValue;
import com.samsung.android.knox.container.BasePasswordPolicy;

import java.security.GeneralSecurityException;

import policy.PolicyException;
import logging.ReportLogger;

public class BasePasswordPolicyWrapper extends KnoxPolicyWrapper {

    private final BasePasswordPolicy policy;
    private final ReportLogger logger = ReportLogger.getInstance();

    public BasePasswordPolicyWrapper(BasePasswordPolicy policy) {
        this.policy = policy;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_BasePasswordPolicy.";
    }

    public int getPasswordMinimumLength(ComponentName admin) {
        logCall("getPasswordMinimumLength()");
        return policy.getPasswordMinimumLength(admin);
    }

    public void setKeyguardDisabledFeatures(ComponentName admin, int which) {
        logCall("setKeyguardDisabledFeatures. " + which);
        policy.setKeyguardDisabledFeatures(admin, which);
    }

    /**
     * encryptedToken must be in the form CryptoHelper.decryptGcm accepts, and the plain token
     * exists only as the argument to setResetPasswordToken. If decryption throws, the policy is
     * not called and the caller gets PolicyException instead of GeneralSecurityException.
     */
    public boolean setResetPasswordToken(ComponentName admin, byte[] encryptedToken) throws PolicyException {
        // toShortString on a null admin throws NullPointerException here, before any decryption is
        // tried.
        logCall("setResetPasswordToken." + admin.toShortString());
        try {
            return policy.setResetPasswordToken(admin, new CryptoHelper().decryptGcm(encryptedToken));
        } catch (GeneralSecurityException e) {
            logger.log(ReportLogger.errorLevel, BasePasswordPolicyWrapper.class, "Unable to decrypt the password reset token");
            throw new PolicyException("Unable to encrypt the device token");
        }
    }

    /**
     * Logged as getPasswordExpiration(); the suffix 2 is only in this wrapper's name.
     */
    public long getPasswordExpiration2(ComponentName admin) {
        logCall("getPasswordExpiration()");
        return policy.getPasswordExpiration(admin);

    }

    /**
     * Decrypts the token the same way as setResetPasswordToken, then passes the password as a char
     * array together with a fixed flags argument of 1. A decryption failure stops everything
     * before the reset is attempted.
     */
    public boolean resetPasswordWithToken(ComponentName admin, SecureCharValue password, byte[] encryptedToken) throws PolicyException {
        logCall("resetPasswordWithToken." + admin.toShortString());
        try {
            return policy.resetPasswordWithToken(admin, password.getChars(), new CryptoHelper().decryptGcm(encryptedToken), 1);
        } catch (GeneralSecurityException e) {
            logger.log(ReportLogger.errorLevel, BasePasswordPolicyWrapper.class, "Unable to decrypt the password reset token");
            throw new PolicyException("Unable to encrypt the device token");
        }
    }

    /**
     * Writes the state at info level as well as the debug call line, e.g. "Token active: false",
     * then returns the same value.
     */
    public boolean isResetPasswordTokenActive(ComponentName admin) {
        logCall("isResetPasswordTokenActive." + admin.toShortString());
        boolean isActive = policy.isResetPasswordTokenActive(admin);
        logger.log(ReportLogger.infoLevel, BasePasswordPolicyWrapper.class, "Token active: " + isActive);
        return isActive;
    }

    public long getMaximumTimeToLock(ComponentName admin) {
        logCall("getMaximumTimeToLock()");
        return policy.getMaximumTimeToLock(admin);
    }

    public void setPasswordQuality(ComponentName admin, int quality) {
        logCall("setPasswordQuality. " + quality);
        policy.setPasswordQuality(admin, quality);
    }

    public void setPasswordMinimumUpperCase(ComponentName admin, int length) {
        logCall("setPasswordMinimumUpperCase. " + length);
        policy.setPasswordMinimumUpperCase(admin, length);
    }

    public int getMaximumFailedPasswordsForWipe(ComponentName admin) {
        logCall("getMaximumFailedPasswordsForWipe()");
        return policy.getMaximumFailedPasswordsForWipe(admin);
    }

    public boolean isActivePasswordSufficient() {
        logCall("isActivePasswordSufficient()");
        return policy.isActivePasswordSufficient();
    }

    public int getPasswordQuality2(ComponentName admin) {
        logCall("getPasswordQuality()");
        return policy.getPasswordQuality(admin);
    }

    /**
     * Takes no token, so nothing is decrypted and no PolicyException can come from this method.
     */
    public boolean clearResetPasswordToken(ComponentName admin) {
        logCall("clearResetPasswordToken." + admin.toShortString());
        return policy.clearResetPasswordToken(admin);
    }

    public void setPasswordMinimumLowerCase(ComponentName admin, int length) {
        logCall("setPasswordMinimumLowerCase. " + length);
        policy.setPasswordMinimumLowerCase(admin, length);
    }

    public void setPasswordMinimumLength(ComponentName admin, int length) {
        logCall("setPasswordMinimumLength. " + length);
        policy.setPasswordMinimumLength(admin, length);
    }

    public int getPasswordMinimumUpperCase2(ComponentName admin) {
        logCall("getPasswordMinimumUpperCase()");
        return policy.getPasswordMinimumUpperCase(admin);
    }

    public int getPasswordMinimumLowerCase2(ComponentName admin) {
        logCall("getPasswordMinimumLowerCase()");
        return policy.getPasswordMinimumLowerCase(admin);
    }

    /**
     * The raw millisecond value goes into the debug line and on to the policy unchanged.
     */
    public void setMaximumTimeToLock(ComponentName admin, long timeMs) {
        logCall("setMaximumTimeToLock. " + timeMs);
        policy.setMaximumTimeToLock(admin, timeMs);
    }

    public void setMaximumFailedPasswordsForWipe(ComponentName admin, int maxFailedPasswords) {
        logCall("setMaximumFailedPasswordsForWipe. " + maxFailedPasswords);
        policy.setMaximumFailedPasswordsForWipe(admin, maxFailedPasswords);
    }
}
