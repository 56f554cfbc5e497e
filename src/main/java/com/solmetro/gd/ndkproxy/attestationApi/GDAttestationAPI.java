package com.solmetro.gd.ndkproxy.attestationApi;

/**
 * Declarations only: the state of the device attestation, kept by the native library.
 */
public final class GDAttestationAPI {

    /**
     * The attestation in use, as an AttestationType ordinal.
     */
    public static native int getAttestationType();

    /**
     * The error code of the last failed attestation.
     */
    public static native int getLastErrorCode();
}
