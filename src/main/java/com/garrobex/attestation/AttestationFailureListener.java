package com.garrobex.attestation;

/**
 * Failure callback of an attestation task.
 */
public interface AttestationFailureListener {
    /**
     * Called when the attestation fails.
     * @param bytes The nonce that generated the failure.
     * @param e An exception that provides more details about the error.
     */
    void onFailure(byte[] bytes, Exception e);
}
