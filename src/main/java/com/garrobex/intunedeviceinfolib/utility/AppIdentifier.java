package com.garrobex.intunedeviceinfolib.utility;

/**
 * Supported App Identifiers.
 * This defines the identifier and appName values of the BlackBerry apps.
 */

public enum AppIdentifier {

    /**
     * The constructor argument is the display name returned by getAppName.
     */
    UEM("UEM Client"),
    BBWork("BlackBerry Work");

    private final String appName;

    AppIdentifier(String appName) {
        this.appName = appName;
    }

    public final String getAppName() {
        return appName;
    }

}
