package com.samsung.android.knox.container;

import android.content.ComponentName;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's BasePasswordPolicy on a device that has no Knox: policies are recorded in memory and read back.
public class BasePasswordPolicy {

    private final Map<String, Object> values = new HashMap<>();

    public boolean clearResetPasswordToken(ComponentName componentName) {
        return values.remove("ResetPasswordToken" + ":" + componentName) != null;
    }

    public int getMaximumFailedPasswordsForWipe(ComponentName componentName) {
        return (Integer) values.getOrDefault("MaximumFailedPasswordsForWipe" + ":" + componentName, 0);
    }

    public long getMaximumTimeToLock(ComponentName componentName) {
        return (Long) values.getOrDefault("MaximumTimeToLock" + ":" + componentName, 0L);
    }

    public long getPasswordExpiration(ComponentName componentName) {
        return (Long) values.getOrDefault("PasswordExpiration" + ":" + componentName, 0L);
    }

    public int getPasswordMinimumLength(ComponentName componentName) {
        return (Integer) values.getOrDefault("PasswordMinimumLength" + ":" + componentName, 0);
    }

    public int getPasswordMinimumLowerCase(ComponentName componentName) {
        return (Integer) values.getOrDefault("PasswordMinimumLowerCase" + ":" + componentName, 0);
    }

    public int getPasswordMinimumUpperCase(ComponentName componentName) {
        return (Integer) values.getOrDefault("PasswordMinimumUpperCase" + ":" + componentName, 0);
    }

    public int getPasswordQuality(ComponentName componentName) {
        return (Integer) values.getOrDefault("PasswordQuality" + ":" + componentName, 0);
    }

    /** The last password set through a token is as long as every admin's minimum. */
    public boolean isActivePasswordSufficient() {
        int length = ((char[]) values.getOrDefault("Password", new char[0])).length;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getKey().startsWith("PasswordMinimumLength:") && length < (Integer) entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    public boolean isResetPasswordTokenActive(ComponentName componentName) {
        return values.containsKey("ResetPasswordToken" + ":" + componentName);
    }

    public boolean resetPasswordWithToken(ComponentName componentName, char[] password, byte[] token, int flags) {
        if (!Arrays.equals((byte[]) values.get("ResetPasswordToken" + ":" + componentName), token)) {
            return false;
        }
        values.put("Password", password.clone());
        return true;
    }

    public void setKeyguardDisabledFeatures(ComponentName componentName, int value) {
        values.put("KeyguardDisabledFeatures" + ":" + componentName, value);
    }

    public void setMaximumFailedPasswordsForWipe(ComponentName componentName, int value) {
        values.put("MaximumFailedPasswordsForWipe" + ":" + componentName, value);
    }

    public void setMaximumTimeToLock(ComponentName componentName, long id) {
        values.put("MaximumTimeToLock" + ":" + componentName, id);
    }

    public void setPasswordMinimumLength(ComponentName componentName, int value) {
        values.put("PasswordMinimumLength" + ":" + componentName, value);
    }

    public void setPasswordMinimumLowerCase(ComponentName componentName, int value) {
        values.put("PasswordMinimumLowerCase" + ":" + componentName, value);
    }

    public void setPasswordMinimumUpperCase(ComponentName componentName, int value) {
        values.put("PasswordMinimumUpperCase" + ":" + componentName, value);
    }

    public void setPasswordQuality(ComponentName componentName, int value) {
        values.put("PasswordQuality" + ":" + componentName, value);
    }

    public boolean setResetPasswordToken(ComponentName componentName, byte[] bytes) {
        values.put("ResetPasswordToken" + ":" + componentName, bytes);
        return true;
    }
}
