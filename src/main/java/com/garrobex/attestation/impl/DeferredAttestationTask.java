package com.garrobex.attestation.impl;

import com.garrobex.attestation.AttestationFailureListener;
import com.garrobex.attestation.AttestationSuccessListener;
import com.garrobex.attestation.AttestationTask;
import com.garrobex.attestation.connectivity.ConnectivityRetrier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/* package */ final class DeferredAttestationTask implements AttestationTask {

    /**
     * The wait starts in the constructor. If the network is up, the request runs and task is set
     * before the constructor returns, so later listeners go straight to the backing task.
     */
    public DeferredAttestationTask(DeferredAttestationClient client, byte[] bytes, String apiKey) {
        this.client = client;
        this.successListeners = Collections.synchronizedList(new ArrayList<>());
        this.failureListeners = Collections.synchronizedList(new ArrayList<>());

        // Run the attestation once the network is available.
        DeferredAttestationRunnable retryTask = new DeferredAttestationRunnable(this, client, bytes, apiKey);
        // A new retrier for each task lets several deferred requests wait at once without hitting
        // the one-callback limit.
        new ConnectivityRetrier(client.context).runWhenConnected(retryTask);
    }

    @Override
    public final AttestationTask addOnFailureListener(AttestationFailureListener listener) {
        // Listeners added while task is null are stored here. DeferredAttestationRunnable hands
        // them over once the request has been made, holding the same lock, so none is missed.
        synchronized (failureListeners) {
            if (task == null) {
                // We don't have a backing task to send the listener to, so just store it for later.
                client.context.getLogger().log(Level.INFO, client.tag + ' ' + "SNACFLL");
                failureListeners.add(listener);
            } else {
                // The backing task is available, so just pass along the listener.
                client.context.getLogger().log(Level.INFO, client.tag + ' ' + "SNACFL");
                task.addOnFailureListener(listener);
            }
        }
        return this;
    }

    @Override
    public final AttestationTask addOnSuccessListener(AttestationSuccessListener listener) {
        synchronized (successListeners) {
            if (task == null) {
                // We don't have a backing task to send the listener to, so just store it for later.
                client.context.getLogger().log(Level.INFO, client.tag + ' ' + "SNACASLL");
                successListeners.add(listener);
            } else {
                // The backing task is available, so just pass along the listener.
                client.context.getLogger().log(Level.INFO, client.tag + ' ' + "SNACASL");
                task.addOnSuccessListener(listener);
            }
        }
        return this;
    }

    /**
     * Synchronized lists. Code that iterates them must lock the list itself.
     */
    final List successListeners;
    final List failureListeners;
    final DeferredAttestationClient client;
    /**
     * Stays null until the wrapped client's attest has run.
     */
    volatile AttestationTask task;
}
