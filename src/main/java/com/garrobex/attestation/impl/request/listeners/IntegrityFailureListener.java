/*
 * Hands a Play Integrity task failure to the request-package listener of the same simple name. The
 * call carries the nonce stored by setRequest, the exception, and an error code. The code comes
 * from IntegrityServiceException, or is 0 for any other exception.
 */
package com.garrobex.attestation.impl.request.listeners;

import com.garrobex.attestation.impl.ClientContext;
import com.garrobex.attestation.impl.request.IntegrityAttestationTask;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.play.core.integrity.IntegrityServiceException;

public final class IntegrityFailureListener implements OnFailureListener {
    private final com.garrobex.attestation.impl.request.IntegrityFailureListener successListener;
    private byte[] nonce;

    public IntegrityFailureListener(final ClientContext context,
                                    final IntegrityAttestationTask task) {
        this.successListener = new com.garrobex.attestation.impl.request.IntegrityFailureListener(task, context);
    }

    /**
     * Both values must be set before the task fails, or onFailure passes a null nonce. The attempt
     * count is written straight into the wrapped listener's field rather than kept here.
     */
    public final void setRequest(final byte[] nonce, long attemptCount) {
        this.nonce = nonce;
        successListener.attemptCount = attemptCount;
    }

    @Override
    public final void onFailure(final Exception e) {
        // Stays 0 for any exception that is not an IntegrityServiceException.
        int playServicesErrorCode = 0;
        if (e instanceof IntegrityServiceException) {
            IntegrityServiceException exception = (IntegrityServiceException) e;
            playServicesErrorCode = exception.getErrorCode();
        }
        successListener.onFailure(nonce, e, playServicesErrorCode);
    }
}
