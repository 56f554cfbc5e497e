package com.samsung.android.knox.container;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's KnoxConfigurationType on a device that has no Knox: a named container
// configuration whose settings are kept in memory; a clone copies them under a new name.
public class KnoxConfigurationType {

    private final String name;
    private final Map<String, Object> values = new HashMap<>();

    public KnoxConfigurationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public KnoxConfigurationType clone(String newName) {
        KnoxConfigurationType copy = new KnoxConfigurationType(newName);
        copy.values.putAll(values);
        return copy;
    }

    public void setPasswordQuality(int quality) {
        values.put("PasswordQuality", quality);
    }

    public void setPasswordMinimumLength(int length) {
        values.put("PasswordMinimumLength", length);
    }

    public void setMaximumTimeToLock(int seconds) {
        values.put("MaximumTimeToLock", seconds);
    }

    public void setMaximumCharacterSequenceLength(int length) {
        values.put("MaximumCharacterSequenceLength", length);
    }

    public void setPasswordMinimumLowerCase(int count) {
        values.put("PasswordMinimumLowerCase", count);
    }

    public void setPasswordMinimumUpperCase(int count) {
        values.put("PasswordMinimumUpperCase", count);
    }

    public void setPasswordMinimumSymbols(int count) {
        values.put("PasswordMinimumSymbols", count);
    }

    public void setPasswordMinimumNumeric(int count) {
        values.put("PasswordMinimumNumeric", count);
    }

    public void enforceMultifactorAuthentication(boolean enforce) {
        values.put("MultifactorAuthentication", enforce);
    }

    public void setBiometricAuthenticationEnabled(int type, boolean enable) {
        values.put("BiometricAuthentication:" + type, enable);
    }

    public void setAllowChangeDataSyncPolicy(List<String> categories, String profile, boolean allow) {
        for (String category : categories) {
            values.put("DataSync:" + category + ":" + profile, allow);
        }
    }

    public void setCustomHomeScreenWallpaper(String path) {
        values.put("CustomHomeScreenWallpaper", path);
    }

    public void setContainerLayout(int layout) {
        values.put("ContainerLayout", layout);
    }

    public void setCustomizedContainerEnabled(boolean enabled) {
        values.put("CustomizedContainerEnabled", enabled);
    }
}
