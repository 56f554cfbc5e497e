package com.garrobex.attestation.impl;

import com.garrobex.attestation.playServices.AttestationPlayServices;
import com.garrobex.attestation.playServices.GooglePlayServicesAvailability;

/**
 * Looked up by name by AttestationPlayServicesCheck: supplies its Play services check.
 */
public final class ImplementationProvider {

    public static AttestationPlayServices getAttestationPlayServicesCheck() {
        return new GooglePlayServicesAvailability();
    }
}
