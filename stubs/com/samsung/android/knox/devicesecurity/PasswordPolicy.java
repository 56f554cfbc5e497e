package com.samsung.android.knox.devicesecurity;

import android.content.ComponentName;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's PasswordPolicy on a device that has no Knox: policies are recorded in memory and read back.
public class PasswordPolicy {

    private final Map<String, Object> values = new HashMap<>();

    public boolean enforcePwdChange() {
        values.put("PwdChangeEnforced", true);
        return true;
    }

    public int getMaximumCharacterSequenceLength() {
        return (Integer) values.getOrDefault("MaximumCharacterSequenceLength", 0);
    }

    public int getMaximumNumericSequenceLength() {
        return (Integer) values.getOrDefault("MaximumNumericSequenceLength", 0);
    }

    public int getMinPasswordComplexChars(ComponentName componentName) {
        return (Integer) values.getOrDefault("MinPasswordComplexChars" + ":" + componentName, 0);
    }

    public int getMinimumCharacterChangeLength() {
        return (Integer) values.getOrDefault("MinimumCharacterChangeLength", 0);
    }

    public int getPasswordExpires(ComponentName componentName) {
        return (Integer) values.getOrDefault("PasswordExpires" + ":" + componentName, 0);
    }

    public int getPasswordHistory(ComponentName componentName) {
        return (Integer) values.getOrDefault("PasswordHistory" + ":" + componentName, 0);
    }

    public Map<Integer, String> getSupportedBiometricAuthentications() {
        // No biometric sensor on a device without Knox.
        return new HashMap<>();
    }

    public boolean isBiometricAuthenticationEnabled(int value) {
        return (Boolean) values.getOrDefault("BiometricAuthentication" + ":" + value, true);
    }

    public boolean isMultifactorAuthenticationEnabled() {
        return (Boolean) values.getOrDefault("MultifactorAuthentication", true);
    }

    public boolean isPasswordVisibilityEnabled() {
        return (Boolean) values.getOrDefault("PasswordVisibility", true);
    }

    public boolean lock() {
        values.put("Locked", true);
        return true;
    }

    public void reboot(String string) {
        // No device to reboot: the request is only recorded.
        values.put("RebootReason", string);
    }

    public boolean setBiometricAuthenticationEnabled(int value, boolean enabled) {
        values.put("BiometricAuthentication" + ":" + value, enabled);
        return true;
    }

    public boolean setMaximumCharacterSequenceLength(int value) {
        values.put("MaximumCharacterSequenceLength", value);
        return true;
    }

    public boolean setMaximumNumericSequenceLength(int value) {
        values.put("MaximumNumericSequenceLength", value);
        return true;
    }

    public void setMinPasswordComplexChars(ComponentName componentName, int value) {
        values.put("MinPasswordComplexChars" + ":" + componentName, value);
    }

    public boolean setMinimumCharacterChangeLength(int value) {
        values.put("MinimumCharacterChangeLength", value);
        return true;
    }

    public void setMultifactorAuthenticationEnabled(boolean enabled) {
        values.put("MultifactorAuthentication", enabled);
    }

    public boolean setPasswordChangeTimeout(int value) {
        values.put("PasswordChangeTimeout", value);
        return true;
    }

    public void setPasswordExpires(ComponentName componentName, int value) {
        values.put("PasswordExpires" + ":" + componentName, value);
    }

    public void setPasswordHistory(ComponentName componentName, int value) {
        values.put("PasswordHistory" + ":" + componentName, value);
    }

    public boolean setPasswordVisibilityEnabled(boolean enabled) {
        values.put("PasswordVisibility", enabled);
        return true;
    }

    public boolean unlock() {
        values.put("Locked", false);
        return true;
    }
}
