package com.solmetro.gd.ndkproxy.attestationApi;

import com.solmetro.gd.ndkproxy.utility.ResultSender;
import com.solmetro.gd.ndkproxy.utility.UtilityHWAC;

/**
 * Class implements initiation of activation attestation call.
 */
public class GDHWActivationAttestation extends GDHWAttestationAPI {
    private static GDHWActivationAttestation instance;

    /**
     * Creates the single instance of GDHWActivationAttestation if it does not exist yet.
     */
    public static synchronized void createInstance() {
        if (instance == null) {
            instance = new GDHWActivationAttestation();
        }
    }

    /**
     * Returns instance of UtilityHWAC implementation of ResultSender
     */
    @Override
    protected ResultSender createResultSender() {
        return new UtilityHWAC(this);
    }

}
