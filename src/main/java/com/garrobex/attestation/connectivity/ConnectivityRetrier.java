package com.garrobex.attestation.connectivity;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.garrobex.attestation.impl.ClientContext;

import java.util.logging.Level;

/**
 * Runs a callback once the network is reachable, waiting on connectivity broadcasts if it is not.
 * Holds at most one pending callback at a time.
 */
public final class ConnectivityRetrier {
    private final ConnectivityChecker checker = new ConnectivityChecker();
    private boolean waiting = false;

    final ClientContext context;
    private final ConnectivityDispatcher dispatcher;
    private final ComplianceState receiver;
    private RetryTask retryTask = null;

    // Cache for logging.
    final String tag;

    public ConnectivityRetrier(ClientContext context) {
        this.context = context;

        // Create a dispatcher to handle connectivity changes.
        this.dispatcher = new ConnectivityDispatcher(context);

        // Receive notifications of connectivity changes.
        this.receiver = new ComplianceState(dispatcher);

        // Cache for logging.
        this.tag = context.getLogTag();
    }

    /**
     * Unregisters the receiver and drops the pending callback only while a wait is active.
     * Otherwise it just logs, so a second call does nothing more.
     */
    final void stop() {
        if (waiting) {
            context.getContext().unregisterReceiver(receiver);
            dispatcher.removeCallback(retryTask);
            waiting = false;
            context.getLogger().log(Level.INFO, tag + " NHUNU");
        } else {
            context.getLogger().log(Level.INFO, tag + " NHUNUWS");
        }
    }

    /**
     * Run a task when we have connectivity. If the connection is available now, this returns immediately.
     */
    public final void runWhenConnected(final Runnable callbackRunnable) {
        context.getLogger().log(Level.INFO, tag + "ETNA " + callbackRunnable.getClass().getSimpleName());
        if (checker.isNetworkAvailable(context.getContext())) {
            // The network is good, just run this.
            context.getLogger().log(Level.INFO, tag + " ETNAN " + waiting);
            // The callback runs on the calling thread before stop(), and stop() then clears any
            // earlier wait.
            callbackRunnable.run();
            stop();
        } else {
            context.getLogger().log(Level.INFO, tag + " ETNAF " + waiting);

            // A second deferred callback while one is pending throws, rather than replacing the
            // first.
            if (waiting) {
                throw new IllegalStateException("unexpected");
            }

            // Subscribe to connectivity changes.
            context.getContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // The network is bad. Register for callback.
            retryTask = new RetryTask(this, callbackRunnable);
            dispatcher.context.getLogger().log(Level.INFO, dispatcher.context.getLogTag() + "NL " + retryTask.getClass().getSimpleName());
            // Added straight to the dispatcher's set, which the dispatcher iterates while holding
            // the set's lock.
            dispatcher.callbacks.add(retryTask);

            // Set only after the receiver is registered, so stop() unregisters only what was
            // registered.
            waiting = true;
            context.getLogger().log(Level.INFO, tag + " NHSNU");
        }
    }

    /**
     * Run in a polling loop for a maximum of about 100ms, waiting for the network to become available.
     */
    final boolean waitForConnectivity() {
        // Uses a fixed wait period.
        final long maxTime = System.currentTimeMillis() + 100; // Wait max 100ms
        // Polls every 25 ms, so the 100 ms limit allows about four checks. The sleep also follows
        // a successful check, so even a connected result costs 25 ms.
        final long sleepTime = 25; // Sleep period 25ms
        boolean connected = false;
        while (System.currentTimeMillis() < maxTime && !connected) {
            connected = checker.isNetworkAvailable(context.getContext());
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // Ignored; polling goes on until the time limit.
            }
        }
        return connected;
    }
}
