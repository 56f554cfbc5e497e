/*
 * Attestation task backed by a Google Play services Task. Each listener is wrapped in an adapter
 * that carries the request's nonce bytes and context.
 */
package com.garrobex.attestation.impl;

import com.garrobex.attestation.AttestationFailureListener;
import com.garrobex.attestation.AttestationSuccessListener;
import com.garrobex.attestation.AttestationTask;
import com.google.android.gms.tasks.Task;

public final class PlayServicesTask implements AttestationTask {
    private Task task;
    private final byte[] bytes;
    private ClientContext context;

    PlayServicesTask(Task task, byte[] bytes, ClientContext context) {
        this.task = task;
        this.bytes = bytes;
        this.context = context;
    }

    @Override
    public final AttestationTask addOnFailureListener(AttestationFailureListener listener) {
        // Each call registers a new handler on the Play services task, and failures are translated
        // there.
        task.addOnFailureListener(new PlayServicesFailureHandler(listener, bytes, context));
        return this;
    }

    @Override
    public final AttestationTask addOnSuccessListener(AttestationSuccessListener listener) {
        // Success results pass through the SafetyNet success adapter, which also receives the
        // bytes and the context.
        task.addOnSuccessListener(new SafetyNetSuccessListener(listener, bytes, context));
        return this;
    }
}
