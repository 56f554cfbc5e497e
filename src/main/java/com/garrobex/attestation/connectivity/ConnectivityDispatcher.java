/*
 * Passes a single connectivity-change notification to every registered callback in insertion
 * order, logging each callback before calling it.
 */
package com.garrobex.attestation.connectivity;

import com.garrobex.attestation.impl.ClientContext;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;

/* package */ final class ConnectivityDispatcher implements ConnectivityObserver {
    /**
     * Raw synchronized set that the retrier adds to directly; the LinkedHashSet keeps registration
     * order and ignores a callback added twice.
     */
    final Set callbacks = Collections.synchronizedSet(new LinkedHashSet());
    final ClientContext context;

    public ConnectivityDispatcher(ClientContext context) {
        this.context = context;
    }

    @Override
    public final void onConnectivityChanged() {
        // A synchronized set's iteration must hold its lock by hand, so additions and removals
        // from other threads wait until the loop ends.
        synchronized (callbacks) {
            for (ConnectivityCallback callback : (Set<ConnectivityCallback>) callbacks) {
                context.getLogger().log(Level.INFO, context.getLogTag() + "NNL " + callback.getClass().getSimpleName() + " " + true);
                callback.onConnectivityChanged();
            }

        }
    }

    final void removeCallback(ConnectivityCallback callback) {
        callbacks.remove(callback);
    }
}
