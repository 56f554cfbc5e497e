package com.brarovia.mdm.v1.dto;

/**
 * Application state.
 */
public enum ApplicationState {

    /**
     * Application is installed
     */
    INSTALLED,

    /**
     * Application is installed and an upgrade is available
     */
    INSTALLED_UPGRADE_AVAILABLE,

    /**
     * Application is not installed.
     */
    NOT_INSTALLED;

    public String value() {
        return name();
    }

    public static ApplicationState fromValue(String v) {
        // Accepts only the exact constant names, such as INSTALLED_UPGRADE_AVAILABLE. Anything
        // else throws IllegalArgumentException.
        return valueOf(v);
    }

}
