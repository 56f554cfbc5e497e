package com.solmetro.gd.ndkproxy.utility;

import com.solmetro.gd.ndkproxy.attestationApi.GDHWAttestationAPI;

/**
 * Sends the outcome of the hardware activation attestation to the native library.
 */
public class UtilityHWAC implements ResultSender {
    private final GDHWAttestationAPI attestation;

    public UtilityHWAC(GDHWAttestationAPI attestation) {
        this.attestation = attestation;
    }

    @Override
    public void sendResult(boolean success, byte[][] certificateChain) {
        nativeSendActivationAttestationResult(success, certificateChain);
    }

    /* Native call to deliver the activation attestation result */
    private native void nativeSendActivationAttestationResult(boolean success, byte[][] certificateChain);
}
