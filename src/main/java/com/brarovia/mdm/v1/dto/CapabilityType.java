package com.brarovia.mdm.v1.dto;

public enum CapabilityType {

    /**
     * the capability is not allowed
     */
    DISALLOWED,

    /**
     * the capability is allowed and the user may use it
     */
    ALLOWED,

    PERMITTED,

    PROMPT;

    public String value() {
        return name();
    }

    /**
     * Only the four exact constant names parse. Lowercase or unknown text throws
     * IllegalArgumentException.
     */
    public static CapabilityType fromValue(String v) {
        return valueOf(v);
    }

}
