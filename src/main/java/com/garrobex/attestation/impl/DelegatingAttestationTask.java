/*
 * Base task that forwards listener registration to a replaceable delegate and returns itself for
 * chaining, and carries the attempt counter that the retry classes read and advance.
 */
package com.garrobex.attestation.impl;

import com.garrobex.attestation.AttestationFailureListener;
import com.garrobex.attestation.AttestationSuccessListener;
import com.garrobex.attestation.AttestationTask;

class DelegatingAttestationTask implements AttestationTask {
    protected AttestationTask delegate;

    public void setDelegate(AttestationTask task) {
        delegate = task;
    }

    // Number of the current attestation attempt; retries stop once it reaches 5
    long attemptCount = 1;

    @Override
    public AttestationTask addOnFailureListener(final AttestationFailureListener listener) {
        // The delegate must be set first; with no delegate this call throws NullPointerException.
        delegate.addOnFailureListener(listener);
        return this;
    }

    @Override
    public AttestationTask addOnSuccessListener(final AttestationSuccessListener listener) {
        delegate.addOnSuccessListener(listener);
        return this;
    }
}
