/*
 * Runnable that carries out one retry for RetryingFailureListener: it starts a fresh attestation
 * and either hands it to the buffered task or reports the stored failure.
 */
package com.garrobex.attestation.impl;

import com.garrobex.attestation.AttestationTask;

import java.util.logging.Level;

final class RetryAttempt implements Runnable {

    private RetryingFailureListener outer;
    private byte[] payload;
    private Exception cause;

    RetryAttempt(RetryingFailureListener listener, byte[] payload, Exception exception) {
        this.outer = listener;
        this.payload = payload;
        this.cause = exception;
    }


    @Override
    final public void run() {
        outer.context.getLogger().log(Level.INFO, ">> rc");

        // Called before the attempt count is checked, so once the count is 5 the returned task is
        // not used. The nonce is passed as the second argument of the client's two-argument
        // attest.
        final AttestationTask task = outer.client.attest(outer.payload, outer.nonce);
        if (task != null && outer.task.attemptCount != 5L) {
            outer.context.getLogger().log(Level.INFO, outer.logPrefix + "rc u");
            // Route the buffered task's listeners to the new attempt
            outer.task.setDelegate(task);
        } else {
            outer.context.getLogger().log(Level.INFO, outer.logPrefix + "rc f");
            // Payload and cause are the values of the failure that scheduled this retry, so the
            // fallback listener receives that failure.
            outer.fallbackListener.onFailure(payload, cause);
        }
        outer.context.getLogger().log(Level.INFO, outer.logPrefix + "<< rc");
    }
}
