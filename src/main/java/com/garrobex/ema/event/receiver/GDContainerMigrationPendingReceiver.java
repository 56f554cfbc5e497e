/*
 * Holds one lazily created receiver for the GD container migration-pending action and, when that
 * action arrives, calls JobDispatcher's restartForDynamicsMigration; the intent's contents are not
 * used.
 */
package com.garrobex.ema.event.receiver;

import android.content.Context;
import android.content.Intent;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

import dispatch.JobDispatcher;
import logging.ReportLogger;

/**
 * BroadcastReceiver reacting to GD CONTAINER_MIGRATION_PENDING for <b>container/sdk migration on device</b>
 */
public class GDContainerMigrationPendingReceiver extends EmaBroadcastReceiver {

    private static GDContainerMigrationPendingReceiver instance;

    /**
     * Synchronized so concurrent callers share one instance; every call logs, and the first one
     * also logs the creation.
     */
    public static synchronized GDContainerMigrationPendingReceiver getInstance() {
        ReportLogger.getInstance().log(ReportLogger.debugLevel, GDContainerMigrationPendingReceiver.class, "Get instance");

        if (instance == null) {
            ReportLogger.getInstance().log(ReportLogger.debugLevel, GDContainerMigrationPendingReceiver.class, "Creating new instance");
            instance = new GDContainerMigrationPendingReceiver();
        }
        return instance;
    }

    @Override
    protected boolean matchesAction(final Intent intent) {
        // Compared ignoring case; a null action gives false because the constant is the receiver
        // of the call.
        return "com.solmetro.gd.CONTAINER_MIGRATION_PENDING".equalsIgnoreCase(intent.getAction());
    }

    @Override
    protected void onEventReceived(final Context context, final Intent intent) {
        JobDispatcher.getInstance().restartForDynamicsMigration(context);
    }
}
