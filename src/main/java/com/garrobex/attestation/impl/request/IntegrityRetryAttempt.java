/*
 * Runnable for one delayed retry. It sends the original payload back through the owner's
 * requestAttestation, with this listener's attemptCount as the second argument, so the owner's
 * waiting listeners get the retried outcome.
 */
package com.garrobex.attestation.impl.request;

import java.util.logging.Level;

final class IntegrityRetryAttempt implements Runnable {

    private IntegrityFailureListener outer;
    private byte[] payload;

    IntegrityRetryAttempt(IntegrityFailureListener failureWrapper, byte[] payload) {
        this.outer = failureWrapper;
        this.payload = payload;
    }


    @Override
    final public void run() {
        outer.context.getLogger().log(Level.INFO, outer.context.getLogTag() + "OOOFG");

        outer.owner.requestAttestation(payload, outer.attemptCount);
    }
}
