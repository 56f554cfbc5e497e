/*
 * Holds device restriction settings for DbEnum.SR_RESTRICTIONS as text entries in the inherited
 * parameters map. Public constants give the key spellings and two status codes. The getters turn
 * flags and status codes back from text, with fixed defaults for missing entries. Setters for
 * non-text values store them through String.valueOf, so the matching getters parse them back.
 */
package com.garrobex.ema.service.persistence;

import android.text.TextUtils;

import java.util.Map;

public class SrRestrictionsProfile extends Profile {
    public static final String AFW_APPLY_TO_SAMSUNG = "afwApplyToSamsung";
    /**
     * AFW_DEVICE_MODEL_NAME and KNOX_DEVICE_MODEL_NAME hold the same text, so both name one map
     * entry.
     */
    public static final String AFW_DEVICE_MODEL_NAME = "deviceModelName";
    public static final String AFW_DEVICE_OS_RULES = "deviceOSRules";
    public static final String AFW_MAINTAIN_WINDOW_START = "maintainWindowStart";
    public static final String AFW_MAINTAIN_WINDOW_STOP = "maintainWindowEnd";
    public static final String AFW_OS_VERSION = "OSVersion";
    public static final String AFW_RULE = "Rule";
    public static final String FREEZE_DURATION = "duration";
    public static final String FREEZE_PERIODS = "freezePeriods";
    public static final String FREEZE_START_DAY = "startDay";
    public static final String FREEZE_START_MONTH = "startMonth";
    public static final String KNOX_CARRIER_CODE = "cscCode";
    public static final String KNOX_CURRENT_CARRIER_CODE = "current_carrier_code";
    public static final String KNOX_CUSTOMER_ID = "customerId";
    public static final String KNOX_DEVICE_FIRMWARE_RULES = "deviceFirmwareRules";
    public static final String KNOX_DEVICE_MODEL_NAME = "deviceModelName";
    public static final String KNOX_GROUP_ID = "groupId";
    public static final String KNOX_MDM_ID = "mdmId";
    public static final String KNOX_RESULT_STATUS = "result_status";
    public static final String KNOX_TARGET_FIRMWARE_VERSION = "targetFirmwareString";
    /**
     * Status codes read by getKnoxResultStatus; -1 is also what it returns when no status is
     * stored.
     */
    public static final int STATUS_NOT_REGISTERED = -1;
    public static final int STATUS_NO_APPLICABLE_FIRMWARE = -2;

    /**
     * Calls super directly instead of this(name); both constructors pass the same DbEnum value, so
     * the type is set the same way either way.
     */
    public SrRestrictionsProfile(int id, String name, String signature, Map<String, String> parameters) {
        super(name, DbEnum.SR_RESTRICTIONS);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }

    public boolean getAfwApplyToSamsung() {
        String value = this.parameters.get(AFW_APPLY_TO_SAMSUNG);
        // TextUtils.isEmpty covers both null and "", so a missing or empty entry gives false.
        if (!TextUtils.isEmpty(value)) {
            return Boolean.parseBoolean(value);
        }
        return false;
    }

    public String getAfwDeviceOsRules() {
        return this.parameters.get(AFW_DEVICE_OS_RULES);
    }

    public String getFreezePeriods() {
        return this.parameters.get("freezePeriods");
    }

    public String getKnoxCurrentCarrierCode() {
        String value = this.parameters.get("current_carrier_code");
        // Returns "" rather than null when the entry is missing or empty, so callers can use the
        // result without a null check.
        return TextUtils.isEmpty(value) ? "" : value;
    }

    public String getKnoxCustomerId() {
        return this.parameters.get(KNOX_CUSTOMER_ID);
    }

    public String getKnoxDeviceFirmwareRules() {
        return this.parameters.get(KNOX_DEVICE_FIRMWARE_RULES);
    }

    public String getKnoxGroupId() {
        return this.parameters.get(KNOX_GROUP_ID);
    }

    public String getKnoxMdmId() {
        return this.parameters.get("mdmId");
    }

    public int getKnoxResultStatus() {
        String value = this.parameters.get("result_status");
        // A missing or empty entry gives -1 (STATUS_NOT_REGISTERED); for example, "-2" parses to
        // STATUS_NO_APPLICABLE_FIRMWARE, while non-numeric text throws NumberFormatException.
        if (!TextUtils.isEmpty(value)) {
            return Integer.parseInt(value);
        }
        return -1;
    }

    public SrRestrictionsProfile(String name) {
        super(name, DbEnum.SR_RESTRICTIONS);
    }

    public void setAfwApplyToSamsung(boolean apply) {
        this.parameters.put(AFW_APPLY_TO_SAMSUNG, String.valueOf(apply));
    }

    public void setAfwDeviceOSRules(String value) {
        this.parameters.put(AFW_DEVICE_OS_RULES, value);
    }

    public void setFreezePeriods(String value) {
        this.parameters.put("freezePeriods", value);
    }

    public void setKnoxCurrentCarrierCode(String value) {
        this.parameters.put("current_carrier_code", value);
    }

    public void setKnoxDeviceFirmwareRules(String value) {
        this.parameters.put(KNOX_DEVICE_FIRMWARE_RULES, value);
    }

    /**
     * Stored as decimal text; for example, -2 becomes "-2", which getKnoxResultStatus parses back.
     */
    public void setKnoxResultStatus(int status) {
        this.parameters.put("result_status", String.valueOf(status));
    }
}
