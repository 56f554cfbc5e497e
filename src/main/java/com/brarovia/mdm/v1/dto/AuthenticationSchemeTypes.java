/*
 * Authentication scheme types, each mapped to and from text by its exact constant name.
 */
package com.brarovia.mdm.v1.dto;

/**
 * The type of authentication scheme.
 */
public enum AuthenticationSchemeTypes {


    ANY,

    ANY_SECURE,

    BASIC,

    DIGEST,

    HTML_FORM,

    NTLM,

    KERBEROS,

    NEGOTIATE;

    public String value() {
        return name();
    }

    /**
     * Null input throws NullPointerException; unmatched text throws IllegalArgumentException, both
     * from valueOf.
     */
    public static AuthenticationSchemeTypes fromValue(String v) {
        return valueOf(v);
    }

}
