/*
 * Runs a Play Integrity token request for a payload and buffers its single outcome for listeners.
 * requestAttestation clears the stored outcome and attaches requester for failures and
 * failureHandler for successes to the new token task. Requester may call requestAttestation again
 * after a delay, so one task object carries an attempt across retries. Listeners added before the
 * outcome wait in a list, and those added after it are called at once. Each outcome method stores
 * the result and clears both listener lists under the object's lock, then calls the copied
 * listeners outside it.
 */
package com.garrobex.attestation.impl.request;

import com.garrobex.attestation.AttestationFailureListenerV2;
import com.garrobex.attestation.AttestationSuccessListener;
import com.garrobex.attestation.AttestationTaskV2;
import com.garrobex.attestation.impl.ClientContext;
import com.garrobex.attestation.impl.result.FailureResult;
import com.garrobex.attestation.impl.result.SuccessResult;
import com.garrobex.attestation.impl.request.listeners.IntegrityFailureListener;
import com.garrobex.attestation.impl.request.listeners.IntegritySuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public final class IntegrityAttestationTask implements AttestationFailureListenerV2, AttestationSuccessListener, AttestationTaskV2 {
    private SuccessResult successResult;
    private FailureResult failureResult;

    private final List successListeners = Collections.synchronizedList(new ArrayList());
    private final List failureListeners = Collections.synchronizedList(new ArrayList());

    private final String logPrefix;

    /**
     * Receives the token task's failures and may schedule a retry that calls requestAttestation
     * again on this task.
     */
    private final IntegrityFailureListener requester;
    /**
     * Receives the token task's successes; its nonce field is set to the payload on every request.
     */
    private final IntegritySuccessListener failureHandler;
    private final IntegrityTokenRequester integrityRequester;
    
    // Number of the current attestation attempt; retries stop once it reaches 5
    public int attemptCount = 1;

    private final ClientContext context;

    public IntegrityAttestationTask(ClientContext context) {
        this.context = context;
        this.logPrefix = context.getLogTag();

        this.requester = new IntegrityFailureListener(context, this);
        this.failureHandler = new IntegritySuccessListener(this);
        this.integrityRequester = new IntegrityTokenRequester(context);
    }

    public final void requestAttestation(final byte[] payload, long projectNumber) {
        context.getLogger().log(Level.INFO, logPrefix + "AATSF " + attemptCount);

        this.requester.setRequest(payload, projectNumber);
        this.failureHandler.nonce = payload;
        // Reset so that listeners added after a new request, including a retry, wait for that
        // request's outcome rather than getting the previous one.
        this.successResult = null;
        this.failureResult = null;
        
        final Task ar = this.integrityRequester.requestToken(payload, projectNumber);
        ar.addOnFailureListener(this.requester);
        ar.addOnSuccessListener(this.failureHandler);
    }

    @Override
    public final AttestationTaskV2 addOnFailureListener(AttestationFailureListenerV2 listener) {
        final FailureResult result;
        // Locks this object, the same lock the outcome methods use, so a listener is either queued
        // before the outcome is stored or sees that outcome and is not missed.
        synchronized (this) {
            result = this.failureResult;
            if (result == null) {
                failureListeners.add(listener);
            }
        }
        // Called outside the lock, so a listener can call back into this task without the lock
        // held.
        if (result != null) {
            listener.onFailure(result.bytes, result.exception, result.code);
        }
        return this;
    }

    @Override
    public final AttestationTaskV2 addOnSuccessListener(AttestationSuccessListener listener) {
        final SuccessResult result;
        synchronized (this) {
            result = this.successResult;
            if (result == null) {
                successListeners.add(listener);
            }
        }
        if (result != null) {
            listener.onSuccess(result.payload, result.jws);
        }
        return this;
    }

    @Override
    public final void onFailure(byte[] bytes, Exception exception, int code) {
        context.getLogger().log(Level.INFO, logPrefix + "FALSG " + attemptCount);

        final List snapshot;
        synchronized (this) {
            this.failureResult = new FailureResult(bytes, exception, code);
            snapshot = new ArrayList(this.failureListeners);
            this.failureListeners.clear();
            // Clearing both lists ends the wait for either outcome: a listener added only for
            // success is dropped without a call when the request fails.
            this.successListeners.clear();
        }
        final Iterator it = snapshot.iterator();
        while(it.hasNext()) {
            AttestationFailureListenerV2 listener = (AttestationFailureListenerV2)it.next();
            listener.onFailure(bytes, exception, code);
        }
    }

    @Override
    public final void onSuccess(byte[] bytes, String taskid) {
        context.getLogger().log(Level.INFO, logPrefix + "SELF " + attemptCount);

        final List snapshot;
        synchronized (this) {
            // The taskid string is stored as the result's jws and passed on to listeners
            // unchanged.
            this.successResult = new SuccessResult(bytes, taskid);
            snapshot = new ArrayList(this.successListeners);
            // Failure listeners are dropped too, so each request delivers one outcome only.
            this.failureListeners.clear();
            this.successListeners.clear();
        }
        final Iterator it = snapshot.iterator();
        while(it.hasNext()) {
            AttestationSuccessListener listener = (AttestationSuccessListener)it.next();
            listener.onSuccess(bytes, taskid);
        }
    }

}
