/*
 * Application status values; value and fromValue convert using the exact constant names.
 */
package com.brarovia.mdm.v1.dto;

/**
 * Status of the application.
 */
public enum ApplicationStatusType {

    INSTALLED,
    NOTINSTALLED,
    ERROR,
    NOTAVAILABLE;

    public String value() {
        return name();
    }

    /**
     * Matching is case-sensitive, so "installed" throws IllegalArgumentException.
     */
    public static ApplicationStatusType fromValue(String v) {
        return valueOf(v);
    }

}
