/*
 * Holder for a successful attempt's payload bytes and the returned JWS or token string.
 */
package com.garrobex.attestation.impl.result;

public final class SuccessResult {
    public byte[] payload;
    public String jws;

    public SuccessResult(final byte[] payload, final String jws) {
        this.payload = payload;
        this.jws = jws;
    }

}
