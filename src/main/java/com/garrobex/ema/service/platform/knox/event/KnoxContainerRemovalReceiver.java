/*
 * Listens for the Knox container-removed broadcast and acts only when the removed container's id
 * equals the one given at construction. register must be called first. On a match the receiver
 * unregisters itself and sets KnoxContainer's pending container id to -1. Events for other ids are
 * only logged, and the receiver stays registered.
 */
package com.garrobex.ema.service.platform.knox.event;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

import app.knox.KnoxContainer;

import logging.ReportLogger;

/**
 * This class handles the intent for the Android Knox Container Removal process
 */

public class KnoxContainerRemovalReceiver extends EmaBroadcastReceiver {

    /**
     * Fixed at construction and compared with the id in each event.
     */
    private final int containerId;
    protected Context context;
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Creates an instance of KnoxContainerRemovalReceiver
     *
     * @param containerId The knox container Id to be removed
     */
    public KnoxContainerRemovalReceiver(final int containerId, final Context context) {
        this.containerId = containerId;
        this.context = context;
    }

    /**
     * Android's unregisterReceiver throws IllegalArgumentException if this receiver is not
     * registered, so call it only after register and at most once per registration.
     */
    public void unregister() {
        this.context.unregisterReceiver(this);
    }

    public void register() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.android.knox.intent.action.CONTAINER_REMOVED");
        this.context.registerReceiver(this, filter);
    }

    @Override
    protected boolean matchesAction(final Intent intent) {
        // Compares without regard to case against the same action string the filter in register
        // uses.
        return "com.samsung.android.knox.intent.action.CONTAINER_REMOVED".equalsIgnoreCase(intent.getAction());
    }

    @Override
    public void onEventReceived(final Context context, final Intent intent) {
        // The id sits in a nested Bundle under the "intent" extra; when that Bundle is missing,
        // the event is ignored without logging.
        final Bundle bundle = intent.getBundleExtra("intent");
        if (bundle != null) {
            // A missing "containerid" key yields 0, which matches only a target id of 0.
            final int id = bundle.getInt("containerid");

            logger.log(ReportLogger.infoLevel, getClass(), "Container removal event for ID " + id);
            if (this.containerId == id) {
                logger.log(ReportLogger.infoLevel, getClass(), "Container successfully removed. ContainerId: " + this.containerId);
                logger.log(ReportLogger.infoLevel, getClass(), "Container removal finished, unregister receiver");
                this.unregister();
                KnoxContainer.setPendingContainerId(-1);
            } else {
                logger.log(ReportLogger.infoLevel, getClass(), "Container removal successful, but not the expected container.");
            }
        }
    }
}
