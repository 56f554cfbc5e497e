/*
 * Review status values whose text form is exactly each constant's name.
 */
package com.brarovia.mdm.v1.dto;

/**
 * Status of the application reviews.
 */
public enum ApplicationReviewStatus {

    PUBLIC,

    PRIVATE,

    DISABLED;

    public String value() {
        return name();
    }

    /**
     * Unknown or differently cased text makes valueOf throw IllegalArgumentException.
     */
    public static ApplicationReviewStatus fromValue(String v) {
        return valueOf(v);
    }

}
