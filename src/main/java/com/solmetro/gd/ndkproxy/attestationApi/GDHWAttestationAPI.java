package com.solmetro.gd.ndkproxy.attestationApi;

import com.solmetro.gd.ndkproxy.utility.ResultSender;

/**
 * Hardware attestation, with the result sender of the subclass.
 */
public abstract class GDHWAttestationAPI {
    protected abstract ResultSender createResultSender();
}
