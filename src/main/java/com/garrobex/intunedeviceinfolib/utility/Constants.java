/*
 * Shared constants for the device info library: HTTP timeouts, preference file name and keys, JSON
 * field names, the default auth header value and the conditional-access API path.
 */
package com.garrobex.intunedeviceinfolib.utility;

public final class Constants {

    /**
     * 180000 ms is three minutes.
     */
    public static final int HTTP_DATA_TIMEOUT_MS = 180000;
    /**
     * 60000 ms is one minute.
     */
    public static final int HTTP_CONNECTION_TIMEOUT_MS =  60000;

    /**
     * File name that DeviceInfoHelper.getPreferences opens in GD secure storage.
     */
    public static final String INTUNE_PREFERENCES = "intune_pref";

    public static final String INTUNE_ENTITLED_KEY = "INTUNE_ENTITLED";
    /**
     * Boolean key holding whether MSALHelpScreen's continue button was pressed.
     */
    public static final String MSAL_HELP_SCREEN_SHOWN_KEY =  "SHOWN";

    public static final String LOG_TAG = "IntuneDeviceInfo";

    public static final String ID_KEY = "id";
    public static final String DEVICE_ID_KEY = "aaDeviceId";
    public static final String CLIENT_ID_KEY = "clientId";
    public static final String STATUS_KEY = "status";
    public static final String GD_AUTH_TOKEN_HEADER_DEFAULT_VALUE = "no_gd_auth_token";
    public static final String AUTH_TOKEN_CHALLENGE = "IntuneDeviceInfo";

    /**
     * Path of the conditional-access ID endpoint on the IDI server.
     */
    public static final String API_CONFIG =  "/bbd/conditionalAccess/id";

    public static final boolean disableSSLCertificateChecking = true;
    public static final Constants INSTANCE = new Constants();

    private Constants(){

    }

}
