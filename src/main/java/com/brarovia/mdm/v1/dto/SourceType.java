/*
 * Source types; value and fromValue round-trip through the constant name.
 */
package com.brarovia.mdm.v1.dto;

/**
 * Possible source types.
 */
public enum SourceType {

    BDS,

    AW,

    OTHER;

    public String value() {
        return name();
    }

    public static SourceType fromValue(String v) {
        return valueOf(v);
    }

}
