/*
 * SafetyNet client that does not call its delegate right away. Each request returns a task that
 * makes the delegate call once connectivity is available. The form without a key reads the API key
 * from the manifest first.
 */
package com.garrobex.attestation.impl;

import com.garrobex.attestation.AttestationClient;
import com.garrobex.attestation.AttestationTask;
import com.garrobex.attestation.AttestationTaskV2;
import com.garrobex.attestation.apikey.ApiKeyProvider;

import java.util.logging.Level;

public final class DeferredAttestationClient implements AttestationClient {

    public DeferredAttestationClient(ClientContext context, AttestationClient client) {
        this.context = context;
        this.delegate = client;
        this.tag = context.getLogTag();
    }

    @Override
    public final AttestationTask attest(byte[] bytes) {
        String apiKey = ApiKeyProvider.getInstance().getApiKey(this.context.getContext());
        return this.attest(bytes, apiKey);
    }

    @Override
    public final AttestationTask attest(byte[] bytes, String apiKey) {
        // The counter only appears in the log; post-increment logs 0 for the first request.
        context.getLogger().log(Level.INFO, tag + ' ' + "SNACA " + attemptCount++);
        return new DeferredAttestationTask(this, bytes, apiKey);
    }

    @Override
    public final AttestationTaskV2 attest(byte[] bytes, long nonce) {
        // Nonce-based attestation is not supported here, and this always returns null.
        return null;
    }

    private int attemptCount;

    final ClientContext context;
    final AttestationClient delegate;
    final String tag;
}
