/*
 * Wraps an attestation task whose underlying attempt can be swapped, and buffers the outcome so
 * callers keep one stable task across retries. Callers register listeners here, not on the
 * delegate. Each delegate's failures go to a RetryingFailureListener and its successes come to
 * this class. That listener either installs a new delegate through setDelegate, which clears the
 * stored outcome and re-registers, or passes the failure back to onFailure here. Each outcome is
 * stored under the lock of its own listener list, the waiting listeners are copied and cleared,
 * and the copies are called outside the lock.
 */
package com.garrobex.attestation.impl;

import com.garrobex.attestation.AttestationClient;
import com.garrobex.attestation.AttestationFailureListener;
import com.garrobex.attestation.AttestationSuccessListener;
import com.garrobex.attestation.AttestationTask;
import com.garrobex.attestation.impl.result.FailureResult;
import com.garrobex.attestation.impl.result.SuccessResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public final class BufferedAttestationTask
    extends DelegatingAttestationTask
    implements AttestationFailureListener, AttestationSuccessListener
{
    /**
     * Outcome of the current delegate; null until it reports and reset to null whenever a delegate
     * is installed. In the add and on methods it is read and written under the matching listener
     * list's lock.
     */
    private SuccessResult successResult;
    private FailureResult failureResult;
    private final List successListeners = Collections.synchronizedList(new ArrayList());
    private final List failureListeners = Collections.synchronizedList(new ArrayList());

    private final String logPrefix;

    private final ClientContext context;
    private final RetryingFailureListener retryListener;


    @Override
    public final void setDelegate(AttestationTask task) {
        super.setDelegate(task);

        context.getLogger().log(Level.INFO, logPrefix + "SRTDT");
        // Clearing both outcomes makes listeners added after a swap wait for the new delegate
        // instead of getting the previous attempt's result.
        successResult = null;
        failureResult = null;
        // Failures go to the retry listener rather than straight to this class, so a retryable
        // failure can lead to a new delegate; successes come straight to onSuccess.
        super.delegate.addOnFailureListener(retryListener);
        super.delegate.addOnSuccessListener(this);
    }

    BufferedAttestationTask(ClientContext context, AttestationTask task, AttestationClient client, String nonce, byte[] payload) {
        this.context = context;
        this.logPrefix = context.getLogTag();
        // Built before setDelegate runs, because setDelegate registers retryListener on the
        // delegate; in the other order a null listener would be registered. This task is passed
        // both as the fallback failure listener and as the task whose delegate gets replaced.
        retryListener = new RetryingFailureListener(context, this, client, nonce, payload, this);
        setDelegate(task);
    }


    /**
     * Keeps the listener here instead of forwarding it to the delegate, so it survives delegate
     * swaps. If a failure is already stored, the listener is called at once on the caller's
     * thread, outside the lock.
     */
    @Override
    public final AttestationTask addOnFailureListener(AttestationFailureListener listener) {
        final FailureResult result;
        synchronized (failureListeners) {
            result = failureResult;
            if (result == null) {
                failureListeners.add(listener);
            }
        }
        if (result != null) {
            listener.onFailure(result.bytes, result.exception);
        }
        return this;
    }

    @Override
    public final AttestationTask addOnSuccessListener(AttestationSuccessListener listener) {
        final SuccessResult result;
        synchronized (successListeners) {
            result = successResult;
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
    public final void onFailure(byte[] bytes, Exception exception) {
        context.getLogger().log(Level.INFO, logPrefix + "SRTOF " + exception);

        final List listeners;
        synchronized (failureListeners) {
            failureResult = new FailureResult(bytes, exception);
            // Copy then clear, so each waiting listener is called once and callbacks run without
            // holding the lock; success listeners are left in place.
            listeners = new ArrayList(failureListeners);
            failureListeners.clear();
        }
        Iterator it = listeners.iterator();
        while(it.hasNext()) {
            AttestationFailureListener listener = (AttestationFailureListener)it.next();
            listener.onFailure(bytes, exception);
        }
    }

    @Override
    public final void onSuccess(byte[] bytes, String jws) {
        context.getLogger().log(Level.INFO, logPrefix + "SRTS");

        final List listeners;
        synchronized (successListeners) {
            successResult = new SuccessResult(bytes, jws);
            listeners = new ArrayList(successListeners);
            successListeners.clear();
        }
        Iterator it = listeners.iterator();
        while(it.hasNext()) {
            AttestationSuccessListener listener = (AttestationSuccessListener)it.next();
            listener.onSuccess(bytes, jws);
        }
    }

}
