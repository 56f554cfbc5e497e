package com.garrobex.attestation;

/**
 * Task returned by the attest calls that take a nonce and an API key. Both listener adders return
 * a task, so calls can be chained.
 */
public interface AttestationTask {

    /**
     * Add a failure listener to receive attestation errors.
     * @param listener A listener that will be notified if the attestation fails.
     * @return the task.
     */
    AttestationTask addOnFailureListener(AttestationFailureListener listener);

    /**
     * Add a success listener to receive notification that attestation has succeeded.
     * @param listener A listener that will be notified if the attestation succeeds.
     * @return the task.
     */
    AttestationTask addOnSuccessListener(AttestationSuccessListener listener);
}
