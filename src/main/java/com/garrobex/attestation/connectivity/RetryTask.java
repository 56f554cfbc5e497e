/*
 * Callback registered while the retrier waits for a network. On each connectivity change it polls
 * briefly; once connected, it runs the stored task and stops the owning retrier.
 */
package com.garrobex.attestation.connectivity;

import java.util.logging.Level;

/* package */ final class RetryTask implements ConnectivityCallback {
    private ConnectivityRetrier owner;  // Needed for checker and Android context.
    private Runnable task;

    public RetryTask(ConnectivityRetrier owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void onConnectivityChanged() {
        owner.context.getLogger().log(Level.INFO, owner.tag + " NHE: " + true);
        // Polls for about 100 ms at most; if still offline, the task stays registered for the next
        // change.
        boolean connected = owner.waitForConnectivity();
        if (connected) {
            task.run();
            owner.stop();
        }
        owner.context.getLogger().log(Level.INFO, owner.tag + " NHQ: " + connected);
    }
}
