/*
 * Deferred work for one SafetyNet request. It makes the real delegate call, stores the resulting
 * task on the owning deferred task, and then forwards the listeners that were queued before that
 * task existed.
 */
package com.garrobex.attestation.impl;

import com.garrobex.attestation.AttestationFailureListener;
import com.garrobex.attestation.AttestationSuccessListener;

import java.util.List;
import java.util.logging.Level;

/* package */ final class DeferredAttestationRunnable implements Runnable {
    private DeferredAttestationTask owner;
    private DeferredAttestationClient client;
    private byte[] bytes;
    private String apiKey;

    DeferredAttestationRunnable(DeferredAttestationTask task, DeferredAttestationClient client, byte[] bytes, String apiKey) {
        this.owner = task;
        this.client = client;
        this.bytes = bytes;
        this.apiKey = apiKey;
    }

    /**
     * Runs the attestation, then passes any stored success and failure listeners to the resulting task.
     */
    @Override
    public final void run() {
        owner.client.context.getLogger().log(Level.INFO, owner.client.tag + ' ' + "SNACCAU");
        // Once owner.task is set, listeners added later go straight to the real task, so the
        // queued lists stop growing.
        owner.task = owner.client.delegate.attest(bytes, apiKey);
        owner.client.context.getLogger().log(Level.INFO, owner.client.tag + " SNACACCT: " + String.valueOf(owner.task));

        // Holds the same lock the deferred task takes while queuing, for the whole replay. A
        // listener added meanwhile is therefore either queued and replayed here or sent directly,
        // never dropped.
        synchronized (owner.successListeners) {
            for (AttestationSuccessListener listener : (List<AttestationSuccessListener>) owner.successListeners) {
                owner.task.addOnSuccessListener(listener);
            }
        }

        synchronized (owner.failureListeners) {
            for (AttestationFailureListener listener : (List<AttestationFailureListener>) owner.failureListeners) {
                owner.task.addOnFailureListener(listener);
            }
        }
    }
}
