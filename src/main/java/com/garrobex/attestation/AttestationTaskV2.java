package com.garrobex.attestation;

/**
 * Task returned by the nonce-taking attest call. Both listener adders return the same task, so
 * calls can be chained.
 */
public interface AttestationTaskV2 {

    /**
     * Add a failure listener to receive attestation errors.
     * @param listener A listener that will be notified if the attestation fails.
     * @return the original task.
     */
    AttestationTaskV2 addOnFailureListener(AttestationFailureListenerV2 listener);

    /**
     * Add a success listener to receive notification that attestation has succeeded.
     * @param listener A listener that will be notified if the attestation succeeds.
     * @return the original task.
     */
    AttestationTaskV2 addOnSuccessListener(AttestationSuccessListener listener);
}
