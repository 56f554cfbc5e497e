package com.solmetro.gd.ndkproxy.utility;

import com.solmetro.gd.ndkproxy.attestationApi.GDHWAttestationAPI;

/**
 * Sends the outcome of the hardware activation attestation to the native library.
 */
public class UtilityHWAC implements ResultSender {
    public UtilityHWAC(GDHWAttestationAPI attestation) {
    }

    /* Native call to deliver the activation attestation result */
    private native void nativeSendActivationAttestationResult(boolean success, byte[][] certificateChain);
}
