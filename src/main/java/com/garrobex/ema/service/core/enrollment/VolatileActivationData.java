/*
 * Holds two mutable strings, afwDomainType and a SafetyNet attestation nonce, with plain accessors
 * and no validation. Both stay null until their setter is called.
 */
package com.garrobex.ema.service.core.enrollment;

public class VolatileActivationData {
    private String afwDomainType;
    private String safetyNetAttestationNonce;

    public String getAfwDomainType() {
        return afwDomainType;
    }

    public String getSafetyNetAttestationNonce() {
        return safetyNetAttestationNonce;
    }

    public void setAfwDomainType(String afwDomainType) {
        this.afwDomainType = afwDomainType;
    }

    public void setSafetyNetAttestationNonce(String safetyNetAttestationNonce) {
        this.safetyNetAttestationNonce = safetyNetAttestationNonce;
    }
}
