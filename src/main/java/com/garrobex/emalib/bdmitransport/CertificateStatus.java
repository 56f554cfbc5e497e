/*
 * Maps integer status codes to named certificate states, and falls back to UNKNOWN for any code
 * that has no matching constant.
 */
package com.garrobex.emalib.bdmitransport;

public enum CertificateStatus {
    GOOD(0),
    REVOKED(1),
    UNKNOWN(2),
    NOT_SUPPORTED(4);
    
    private final int value;

    private CertificateStatus(int i) {
        this.value = i;
    }

    /**
     * Scans values() in a linear loop. For example, fromInt(3) matches nothing and returns
     * UNKNOWN, while fromInt(4) returns NOT_SUPPORTED.
     */
    public static CertificateStatus fromInt(int value) {
        CertificateStatus[] values = values();
        int length = values.length;
        for (int i = 0; i < length; i++) {
            CertificateStatus cs = values[i];
            if (cs.getValue() == value) {
                return cs;
            }
        }
        return UNKNOWN;
    }

    public int getValue() {
        return this.value;
    }
}
