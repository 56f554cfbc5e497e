package com.garrobex.emalib.util;

/**
 * Names a piece of screen state that the service saves or hands out (the "type" extra of the state jobs).
 * The value sent is the constant's name, so StateKey.valueOf reads it back.
 */
public enum StateKey {
    ABOUT_STATE,
    ACTIVATION_STATE,
    ACTIVE_SYNC_DESCR_STATE,
    APP_DETAILS_PAGE_STATE,
    APP_SSAM_PAGE_STATE,
    BATTERY_OPTIMIZATION_PROMPT_TIME,
    BB2FA_STATE,
    CERTIFICATE_WITH_PASSWORD,
    COMPLIANCE,
    COMPLIANCE_REPORT,
    DEV_NOC_SERVER_URL_STATE,
    DYNAMICS_ACTIVATION_STATE,
    EULA_ACCEPTANCE,
    EULA_LANGUAGE,
    HOME_STATE,
    IT_POLICIES,
    KIOSK_STATE,
    MALWARE_DETECTION_STATE,
    PROFILES_STATE,
    SMART_CREDENTIALS,
    SPLASH_SCREEN;

    public String getValue() {
        return name();
    }
}
