package com.garrobex.ema.service.persistence;

import android.text.TextUtils;

import java.util.Map;

/**
 * Client settings the server sends in MAConfig: device-info thresholds, self-service (SSAM) portal, app config
 * feedback and audit-logging settings. Values are kept as strings; unset flags read as false and unset thresholds
 * as 0, except the personal inventory report flag, which reads null until set.
 */
public class MaConfigDataProfile extends Profile {

    private static final String APP_CONFIG_STATE_FEEDBACK_ENABLED = "app_config_state_feedback_enabled";
    private static final String SEND_APP_CONFIG_VIA_PLAY = "send_app_config_via_play";
    private static final String DEVICE_INFO_APP_PERSONAL_INVENTORY_REPORT = "device_info_app_personal_inventory_report";
    private static final String DEVICE_INFO_THRESHOLD_BATTERY_LEVEL = "device_info_threshold_battery_level";
    private static final String DEVICE_INFO_THRESHOLD_RAM_FREE = "device_info_threshold_ram_free";
    private static final String DEVICE_INFO_THRESHOLD_STORAGE_INTERNAL_FREE = "device_info_threshold_storage_internal_free";
    private static final String DEVICE_INFO_THRESHOLD_STORAGE_CARD_FREE = "device_info_threshold_storage_card_free";
    private static final String DEVICE_AUDIT_LOGGING_ZED_URL = "device_audit_logging_zed_url";
    private static final String ZED_SECURITY_CLAIMS = "zed_security_claims";
    private static final String SSAM_URL = "ssam_url";
    private static final String SSAM_ENABLED = "ssam_enabled";

    public MaConfigDataProfile(int id, String name, String signature, Map<String, String> parameters) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }

    public MaConfigDataProfile(String name) {
        super(name, DbEnum.MACONFIG_DATA);
    }

    public boolean isAppConfigStateFeedbackEnabled() {
        return Boolean.parseBoolean(parameters.get(APP_CONFIG_STATE_FEEDBACK_ENABLED));
    }

    public void setAppConfigStateFeedbackEnabled(String enabled) {
        parameters.put(APP_CONFIG_STATE_FEEDBACK_ENABLED, enabled);
    }

    public boolean getSendAppConfigViaPlay() {
        return Boolean.parseBoolean(parameters.get(SEND_APP_CONFIG_VIA_PLAY));
    }

    public void setSendAppConfigViaPlay(String enabled) {
        parameters.put(SEND_APP_CONFIG_VIA_PLAY, enabled);
    }

    public Boolean getDeviceInfoAppPersonalInventoryReport() {
        String value = parameters.get(DEVICE_INFO_APP_PERSONAL_INVENTORY_REPORT);
        return value == null ? null : Boolean.valueOf(value);
    }

    public void setDeviceInfoAppPersonalInventoryReport(String enabled) {
        parameters.put(DEVICE_INFO_APP_PERSONAL_INVENTORY_REPORT, enabled);
    }

    public int getDeviceInfoThresholdBatteryLevel() {
        return (int) getLong(DEVICE_INFO_THRESHOLD_BATTERY_LEVEL);
    }

    public void setDeviceInfoThresholdBatteryLevel(int level) {
        parameters.put(DEVICE_INFO_THRESHOLD_BATTERY_LEVEL, Integer.toString(level));
    }

    public long getDeviceInfoThresholdRamFree() {
        return getLong(DEVICE_INFO_THRESHOLD_RAM_FREE);
    }

    public void setDeviceInfoThresholdRamFree(long ramFree) {
        parameters.put(DEVICE_INFO_THRESHOLD_RAM_FREE, Long.toString(ramFree));
    }

    public long getDeviceInfoThresholdStorageInternalFree() {
        return getLong(DEVICE_INFO_THRESHOLD_STORAGE_INTERNAL_FREE);
    }

    public void setDeviceInfoThresholdStorageInternalFree(String storageFree) {
        parameters.put(DEVICE_INFO_THRESHOLD_STORAGE_INTERNAL_FREE, storageFree);
    }

    public long getDeviceInfoThresholdStorageCardFree() {
        return getLong(DEVICE_INFO_THRESHOLD_STORAGE_CARD_FREE);
    }

    public void setDeviceInfoThresholdStorageCardFree(long storageFree) {
        parameters.put(DEVICE_INFO_THRESHOLD_STORAGE_CARD_FREE, Long.toString(storageFree));
    }

    public void setDeviceAuditLoggingZedUrl(String url) {
        parameters.put(DEVICE_AUDIT_LOGGING_ZED_URL, url);
    }

    public String getDeviceAuditLoggingZedUrl() {
        return parameters.get(DEVICE_AUDIT_LOGGING_ZED_URL);
    }

    public String getZedSecurityClaims() {
        return parameters.get(ZED_SECURITY_CLAIMS);
    }

    public void setZedSecurityClaims(String claims) {
        parameters.put(ZED_SECURITY_CLAIMS, claims);
    }

    public String getSSAMSUrl() {
        return parameters.get(SSAM_URL);
    }

    public void setSSAMUrl(String url) {
        parameters.put(SSAM_URL, url);
    }

    public boolean isSSAMUrlExist() {
        return !TextUtils.isEmpty(parameters.get(SSAM_URL));
    }

    public boolean isSsamEnabled() {
        return Boolean.parseBoolean(parameters.get(SSAM_ENABLED));
    }

    public void setSsamEnabled(String enabled) {
        parameters.put(SSAM_ENABLED, enabled);
    }

    private long getLong(String key) {
        String value = parameters.get(key);
        return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
    }
}
