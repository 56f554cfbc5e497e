package com.garrobex.attestation.playServices;

import com.garrobex.attestation.ErrorType;

/**
 * An attestation failure reported by Google Play services: the kind of failure, the services' status code
 * and its reason text.
 */
public class AttestationPlayServicesException extends Exception {

    private final int code;
    private final String reason;

    public AttestationPlayServicesException(ErrorType type, int code, String reason) {
        super(type + " " + code + (reason == null ? "" : ": " + reason));
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
