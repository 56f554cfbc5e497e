package com.solmetro.gd.appverification;

/**
 * Default VerifierConfig, created by reflection through its no-argument constructor.
 */
public class VerifierFactory implements VerifierConfig {

    public VerifierFactory() {
    }

    @Override
    public ApkVerifier createVerifier() {
        return new ApkVerifier();
    }
}
