package com.solmetro.gd.appverification;

/**
 * Builds the verifier that checks the device's installed applications.
 */
public interface VerifierConfig {
    ApkVerifier createVerifier();
}
