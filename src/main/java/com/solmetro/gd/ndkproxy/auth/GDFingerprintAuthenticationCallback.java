package com.solmetro.gd.ndkproxy.auth;

/**
 * Receives the outcome of a fingerprint protected encrypt or decrypt operation.
 */
public interface GDFingerprintAuthenticationCallback {
    void onEncryptSuccess(byte[] payload);

    void onDecryptSuccess(byte[] plaintext);

    void onAuthenticationTimedOut();

    void onSensorLockout();

    void onAuthenticationError(int errMsgId, CharSequence errString);
}
