package com.solmetro.gd.ndkproxy.utility;

/**
 * Hands the outcome of a hardware attestation to the native library.
 */
public interface ResultSender {
    /**
     * @param success          Whether an attested key was made.
     * @param certificateChain The encoded certificates of the attested key, leaf first; null on failure.
     */
    void sendResult(boolean success, byte[][] certificateChain);
}
