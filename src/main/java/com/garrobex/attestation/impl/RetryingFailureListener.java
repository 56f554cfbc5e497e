/*
 * Decides what happens when an attestation attempt fails. A failure carrying a Play Services
 * status code from a fixed set is retried after a delay computed from the attempt number; every
 * other failure goes to the fallback listener. The retry itself runs in RetryAttempt, which reads
 * this listener's package-private fields and either installs a new delegate on the task or reports
 * to the fallback.
 */
package com.garrobex.attestation.impl;

import com.garrobex.attestation.AttestationClient;
import com.garrobex.attestation.AttestationFailureListener;
import com.garrobex.attestation.playServices.AttestationPlayServicesException;
import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public final class RetryingFailureListener implements AttestationFailureListener {
    // Play Services status codes after which the attestation is attempted again
    private static List retryCodes = Arrays.asList(
            7, 8, 14, 15, 18, 13, -1
    );

    final ClientContext context;
    final byte[] payload;
    final String logPrefix;
    final AttestationFailureListener fallbackListener;
    final AttestationClient client;
    final String nonce;
    /**
     * Shared with RetryAttempt; its attemptCount drives both the delay and the stop at 5.
     */
    final DelegatingAttestationTask task;
    private final DelayedExecutor retryScheduler;

    public RetryingFailureListener(
            final ClientContext context,
            final AttestationFailureListener listener,
            final AttestationClient client,
            final String nonce,
            final byte[] payload,
            final DelegatingAttestationTask task
    ) {
        this.context = context;
        fallbackListener = listener;
        this.client = client;
        this.nonce = nonce;
        this.payload = payload;
        this.task = task;

        retryScheduler = new DelayedExecutor(context);
        logPrefix = context.getLogTag();
    }


    @Override
    public final void onFailure(byte[] payload, Exception exception) {
        context.getLogger().log(Level.SEVERE, logPrefix + "SRLOF", exception);

        // Exceptions without a Play Services status code are never retried.
        if (exception instanceof AttestationPlayServicesException) {
            final AttestationPlayServicesException playServicesException = (AttestationPlayServicesException)exception;
            context.getLogger().log(
                    Level.SEVERE,
                    logPrefix + "SRLFCN: " + CommonStatusCodes.getStatusCodeString(playServicesException.getCode())
            );

            final int code = playServicesException.getCode();
            if (retryCodes.contains(code)) {
                final RetryAttempt retryExecutor = new RetryAttempt(this, payload, exception);
                // Post-increment: the delay uses the current count and the retry sees the next
                // one. Starting from 1, failures compute delays for counts 1, 2, 3 and 4; the
                // retry that runs with the count at 5 reports to the fallback, so at most three
                // new delegates are installed.
                final long delay = DelayedExecutor.computeDelayMillis(task.attemptCount++, context);
                retryScheduler.schedule(retryExecutor, delay);
                retryScheduler.run();
            } else {
                // Status codes outside the retry set are passed on unchanged.
                fallbackListener.onFailure(payload, exception);
            }
        } else {
            fallbackListener.onFailure(payload, exception);
        }
    }
}
