/*
 * Holds one parsed firmware rule: the device model and carrier code it matches and the firmware to
 * target; parseFirmwareRules fills it and findFirmwareForCarrier reads it.
 */
package firmware;

/**
 * This class represents a device firmware rule.
 *
 */
public class FirmwareRule {

    /**
     * Empty when the stored rule gave no target, which leads to a request without a named
     * firmware.
     */
    private String targetFirmware;
    private String cscCode;
    private String deviceModelName;

    public void setTargetFirmware(String targetFirmware) {
        this.targetFirmware = targetFirmware;
    }

    public void setDeviceModelName(String deviceModelName) {
        this.deviceModelName = deviceModelName;
    }

    public void setCscCode(String cscCode) {
        this.cscCode = cscCode;
    }

    public String getTargetFirmware() {
        return targetFirmware;
    }

    public String getDeviceModelName() {
        return deviceModelName;
    }

    public String getCscCode() {
        return cscCode;
    }
}
