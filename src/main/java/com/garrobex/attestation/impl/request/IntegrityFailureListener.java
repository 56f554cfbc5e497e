/*
 * Decides whether a failed Play Integrity request is retried or reported to the owning task. A
 * nonzero error code in the retryable set, with the owner's attempt count not yet at 5, schedules
 * an IntegrityRetryAttempt after a delay and returns without telling the owner. Anything else goes
 * to owner.onFailure.
 */
package com.garrobex.attestation.impl.request;

import com.garrobex.attestation.AttestationFailureListenerV2;
import com.garrobex.attestation.impl.ClientContext;
import com.garrobex.attestation.impl.DelayedExecutor;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public final class IntegrityFailureListener implements AttestationFailureListenerV2 {
    // Integrity error codes after which the request is attempted again
    private static final List retryableErrorCodes = Arrays.asList(
            -3, -8, -12, -17, -100
    );

    final IntegrityAttestationTask owner;
    final ClientContext context;
    public long attemptCount = 0;

    private final DelayedExecutor retryScheduler;

    public IntegrityFailureListener(IntegrityAttestationTask owner, ClientContext context) {
        this.owner = owner;
        this.context = context;
        this.retryScheduler = new DelayedExecutor(context);
    }

    @Override
    public final void onFailure(byte[] payload, Exception exception, int errorCode) {
        context.getLogger().log(Level.INFO, context.getLogTag() + "PIEEH");

        // A zero error code is never retried and goes straight to the owner.
        if (errorCode != 0) {
            context.getLogger().log(Level.INFO, context.getLogTag() + "PIEEH EC " + errorCode);
            final boolean reachedMax = (owner.attemptCount == 5);
            context.getLogger().log(Level.INFO, context.getLogTag() + "FFDO " + owner.attemptCount);

            final boolean retryable = retryableErrorCodes.contains(errorCode);
            if (retryable && !reachedMax) {
                final IntegrityRetryAttempt retryExecutor = new IntegrityRetryAttempt(this, payload);
                // The delay uses the count before the increment. From a start of 1, retries use
                // counts 1 to 4; the next retryable failure finds 5 and is reported, so a request
                // is retried at most four times.
                final long delay = DelayedExecutor.computeDelayMillis(owner.attemptCount, context);
                owner.attemptCount++;
                retryScheduler.schedule(retryExecutor, delay);
                retryScheduler.run();

                context.getLogger().log(Level.INFO, context.getLogTag() + "LEMD");
                return;
            }
        }

        context.getLogger().log(Level.INFO, context.getLogTag() + "PIEEH H");
        owner.onFailure(payload, exception, errorCode);
    }
}
