/*
 * Deferred Play Integrity request: when run, it asks the client's shared Play Integrity task to
 * request attestation with the stored bytes and nonce.
 */
package com.garrobex.attestation.impl;

import java.util.logging.Level;

/* package */ final class PlayIntegrityRunnable implements Runnable {
    private byte[] bytes;
    private long nonce;
    private AttestationClientImpl client;

    PlayIntegrityRunnable(AttestationClientImpl client, byte[] bytes, long nonce) {
        this.client = client;
        this.bytes = bytes;
        this.nonce = nonce;
    }

    @Override
    public final void run() {
        client.context.getLogger().log(Level.INFO, client.tag + "SSS PI");
        // This task is the same object already returned to the caller.
        client.piTask.requestAttestation(bytes, nonce);
    }
}
