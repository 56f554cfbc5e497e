package com.garrobex.attestation;

/**
 * Success callback of an attestation task.
 */
public interface AttestationSuccessListener {
    /**
     * Called when the attestation succeeds.
     * @param bytes The nonce that was attested.
     * @param token The attestation token (the signed verdict) to hand to the server.
     */
    void onSuccess(byte[] bytes, String token);
}
