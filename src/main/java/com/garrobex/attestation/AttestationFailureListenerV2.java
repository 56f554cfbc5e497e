package com.garrobex.attestation;

/**
 * Failure callback for AttestationTaskV2. Besides the nonce and the exception, it reports an int
 * error type.
 */
public interface AttestationFailureListenerV2 {
    /**
     * Called when the attestation fails.
     * @param bytes The nonce that generated the failure.
     * @param e An exception that provides more details about the error.
     */
    void onFailure(byte[] bytes, Exception e, int errorType);

}
