package com.garrobex.ema.service.core.srrestrictions;

/**
 * One EFOTA firmware rule of an SR restrictions profile: the device model and carrier (CSC) code it is for and
 * the firmware to update to ("" for a scheduled force update).
 */
public class FirmwareRule {
    private String deviceModelName;
    private String cscCode;
    private String targetFirmwareString;

    public String getDeviceModelName() {
        return deviceModelName;
    }

    public void setDeviceModelName(String deviceModelName) {
        this.deviceModelName = deviceModelName;
    }

    public String getCscCode() {
        return cscCode;
    }

    public void setCscCode(String cscCode) {
        this.cscCode = cscCode;
    }

    public String getTargetFirmwareString() {
        return targetFirmwareString;
    }

    public void setTargetFirmwareString(String targetFirmwareString) {
        this.targetFirmwareString = targetFirmwareString;
    }
}
