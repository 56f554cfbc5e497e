/*
 * Wraps a Knox device-security PasswordPolicy. Each method writes a debug line through the
 * inherited logCall, then calls the policy method of the same name with unchanged arguments and
 * returns its result. Some methods take an admin ComponentName and pass it on, while others take
 * none. Names ending in 2 log the name without the suffix, so the log matches the policy method.
 */
package app.knox.policy;

import android.content.ComponentName;

import com.samsung.android.knox.devicesecurity.PasswordPolicy;

import java.util.Map;

public class PasswordPolicyWrapper extends KnoxPolicyWrapper {

    private final PasswordPolicy passwordPolicy;

    public PasswordPolicyWrapper(PasswordPolicy passwordPolicy) {
        this.passwordPolicy = passwordPolicy;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_PasswordPolicy.";
    }

    public int getMinimumCharacterChangeLength() {
        logCall("getMinimumCharacterChangeLength()");
        return passwordPolicy.getMinimumCharacterChangeLength();
    }

    /**
     * lock and unlock log only the bare name, with no arguments or result.
     */
    public boolean lock() {
        logCall("lock");
        return passwordPolicy.lock();
    }

    public void setMultifactorAuthenticationEnabled(boolean enabled) {
        logCall("setMultifactorAuthenticationEnabled. " + enabled);
        passwordPolicy.setMultifactorAuthenticationEnabled(enabled);
    }

    public int getMinPasswordComplexChars(ComponentName admin) {
        logCall("getMinPasswordComplexChars");
        return passwordPolicy.getMinPasswordComplexChars(admin);
    }

    public boolean isPasswordVisibilityEnabled2() {
        logCall("isPasswordVisibilityEnabled()");
        return passwordPolicy.isPasswordVisibilityEnabled();
    }

    public boolean isMultifactorAuthenticationEnabled2() {
        logCall("isMultifactorAuthenticationEnabled()");
        return passwordPolicy.isMultifactorAuthenticationEnabled();
    }

    public int getMaximumNumericSequenceLength() {
        logCall("getMaximumNumericSequenceLength()");
        return passwordPolicy.getMaximumNumericSequenceLength();
    }

    public boolean setMinimumCharacterChangeLength(int maxLength) {
        logCall("setMinimumCharacterChangeLength. " + maxLength);
        return passwordPolicy.setMinimumCharacterChangeLength(maxLength);
    }

    /**
     * num is logged but the admin is not; the other setters that take an admin work the same way.
     */
    public void setMinPasswordComplexChars(ComponentName admin, int num) {
        logCall("setMinPasswordComplexChars. " + num);
        passwordPolicy.setMinPasswordComplexChars(admin, num);
    }

    public boolean unlock() {
        logCall("unlock");
        return passwordPolicy.unlock();
    }

    public int getMaximumCharacterSequenceLength() {
        logCall("getMaximumCharacterSequenceLength()");
        return passwordPolicy.getMaximumCharacterSequenceLength();
    }

    /**
     * The method id is logged as a raw int and forwarded unchanged.
     */
    public boolean isBiometricAuthenticationEnabled(int method) {
        logCall("isBiometricAuthenticationEnabled. " + method);
        return passwordPolicy.isBiometricAuthenticationEnabled(method);
    }

    public Map<Integer, String> getSupportedBiometricAuthentications2() {
        logCall("getSupportedBiometricAuthentications()");
        return passwordPolicy.getSupportedBiometricAuthentications();
    }

    public boolean enforcePwdChange() {
        logCall("enforcePwdChange()");
        return passwordPolicy.enforcePwdChange();
    }

    public boolean setPasswordVisibilityEnabled(boolean visibility) {
        logCall("setPasswordVisibilityEnabled. " + visibility);
        return passwordPolicy.setPasswordVisibilityEnabled(visibility);
    }

    public boolean setMaximumNumericSequenceLength(int maxLength) {
        logCall("setMaximumNumericSequenceLength. " + maxLength);
        return passwordPolicy.setMaximumNumericSequenceLength(maxLength);
    }

    public boolean setMaximumCharacterSequenceLength(int maxLength) {
        logCall("setMaximumCharacterSequenceLength. " + maxLength);
        return passwordPolicy.setMaximumCharacterSequenceLength(maxLength);
    }

    /**
     * passwordHistoryRule goes into the debug line as a number, and the admin is passed on without
     * being logged.
     */
    public void setPasswordHistory(ComponentName admin, int passwordHistoryRule) {
        logCall("setPasswordHistory. " + passwordHistoryRule);
        passwordPolicy.setPasswordHistory(admin, passwordHistoryRule);
    }

    public int getPasswordHistory(ComponentName admin) {
        logCall("getPasswordHistory");
        return passwordPolicy.getPasswordHistory(admin);
    }

    public int getPasswordExpires(ComponentName admin) {
        logCall("getPasswordExpires");
        return passwordPolicy.getPasswordExpires(admin);
    }

    /**
     * passwordExpires is an int here, logged and passed to the policy unchanged.
     */
    public void setPasswordExpires(ComponentName admin, int passwordExpires) {
        logCall("setPasswordExpires. " + passwordExpires);
        passwordPolicy.setPasswordExpires(admin, passwordExpires);
    }

    public boolean setBiometricAuthenticationEnabled(int method, boolean enable) {
        logCall("setBiometricAuthenticationEnabled. " + method + ", " + enable);
        return passwordPolicy.setBiometricAuthenticationEnabled(method, enable);
    }

    /**
     * The reboot message is left out of the debug line; only the name is logged.
     */
    public void reboot(String msg) {
        logCall("reboot. ");
        passwordPolicy.reboot(msg);
    }

    /**
     * timeInMilliSec is logged as a raw number and forwarded unchanged.
     */
    public boolean setPasswordChangeTimeout(int timeInMilliSec) {
        logCall("setPasswordChangeTimeout. " + timeInMilliSec);
        return passwordPolicy.setPasswordChangeTimeout(timeInMilliSec);
    }
}
