/*
 * Mutable holder for app, device and hardware identifiers plus a notifications flag, with no
 * validation. Strings read back as null and the flag as false until their setters run.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class RegisterParms {
    private String appId;
    private String deviceId;
    private String hardwareId;
    private boolean notificationsEnabled;

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }
}
