/*
 * Gives each configuration task a fixed integer id, and valueOfInt turns an id back into its
 * constant.
 */
package com.garrobex.ema.service.core.config;

public enum ConfigTaskIdEnum {
    CONFIG_ACTIVE_SYNC_PROFILES_TASK_ID(45),
    CONFIG_APN_PROFILES_TASK_ID(214),
    CONFIG_APPLICATION_PROFILES_TASK_ID(1),
    CONFIG_BB2FA_PROFILES_TASK_ID(201),
    CONFIG_CA_PROFILES_TASK_ID(2),
    CONFIG_CERTCREDENTIAL_PROFILES_TASK_ID(99),
    CONFIG_CERTIFICATE_PROFILES_TASK_ID(66),
    CONFIG_CERTIFICATE_USAGE_PROFILES_TASK_ID(212),
    CONFIG_CONSENTBANNER_TASK_ID(94),
    CONFIG_COMMUNICATION_VPN_PROFILES_TASK_ID(6),
    CONFIG_COMMUNICATION_WIFI_PROFILES_TASK_ID(7),
    CONFIG_COMPLIANCE_PROFILES_TASK_ID(77),
    CONFIG_GENERIC_PROFILE(101),
    CONFIG_FACTORY_RESET_PROTECTION(213),
    CONFIG_GEOLOCATION_TASK_ID(204),
    CONFIG_GOOD_PROFILES_TASK_ID(205),
    CONFIG_MISABEX_PROFILES_TASK_ID(3),
    CONFIG_KIOSK_MODE_TASK_ID(206),
    CONFIG_MA_PROFILES_TASK_ID(44),
    CONFIG_NOTIFICATION_REGISTRATION_TASK_ID(81),
    CONFIG_ORGANIZATION_INFO_TASK_ID(207),
    CONFIG_PROXY_PROFILES_TASK_ID(58),
    CONFIG_SERVER_INFO_TASK_ID(208),
    CONFIG_SILENT_MODE_TASK_ID(211),
    CONFIG_SR_RESTRICTIONS_TASK_ID(210),
    CONFIG_SUPPLEMENTAL_ENROLLMENT_TASK_ID(209),
    CONFIG_USER_IDENTITY_TASK_ID(46),
    CONFIG_WALLPAPER_TASK_ID(65);

    /**
     * The ids follow no declaration order and are all distinct, so each id maps to exactly one
     * constant.
     */
    private final int taskId;

    ConfigTaskIdEnum(int taskId) {
        this.taskId = taskId;
    }

    public static ConfigTaskIdEnum valueOfInt(int taskId) {
        // Linear scan over values(); for example, valueOfInt(65) returns CONFIG_WALLPAPER_TASK_ID.
        for (ConfigTaskIdEnum c : ConfigTaskIdEnum.values()) {
            if (c.getValue() == taskId)
                return c;
        }

        // An id with no constant throws instead of returning null. For example, valueOfInt(0)
        // throws.
        throw new IllegalArgumentException("Invalid task identifier value: " + taskId);
    }

    public int getValue() {
        return taskId;
    }
}
