package com.garrobex.ema.service.core.srrestrictions;

/**
 * One EFOTA firmware rule of an SR restrictions profile: firmware.FirmwareRule, with the target firmware ("" for a
 * scheduled force update) under the name SrRestrictionsManager uses.
 */
public class FirmwareRule extends firmware.FirmwareRule {

    public String getTargetFirmwareString() {
        return getTargetFirmware();
    }

    public void setTargetFirmwareString(String targetFirmwareString) {
        setTargetFirmware(targetFirmwareString);
    }
}
