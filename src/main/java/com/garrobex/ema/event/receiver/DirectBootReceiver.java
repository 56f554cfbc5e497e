/*
 * Handles LOCKED_BOOT_COMPLETED, which the platform sends before the user first unlocks, by
 * logging whether the user is already unlocked and then calling JobDispatcher's direct-boot
 * start-up.
 */
package com.garrobex.ema.event.receiver;

import android.content.Context;
import android.content.Intent;

import androidx.core.os.UserManagerCompat;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

import dispatch.JobDispatcher;
import logging.ReportLogger;

/**
 * BroadcastReceiver reacting to device LOCKED_BOOT_COMPLETED event
 */
public class DirectBootReceiver extends EmaBroadcastReceiver {

    @Override
    protected boolean matchesAction(final Intent intent) {
        return Intent.ACTION_LOCKED_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction());
    }

    @Override
    public void onEventReceived(final Context context, final Intent intent) {
        final String action = intent.getAction();
        final ReportLogger logger = ReportLogger.getInstance();
        // Read for the log line only; the dispatcher call below runs whether the user is unlocked
        // or not.
        final boolean isUserPresent = UserManagerCompat.isUserUnlocked(context);

        logger.log(ReportLogger.infoLevel, getClass(), "DirectBootReceiver : Received action: " + action + ", user unlocked: " + isUserPresent);

        JobDispatcher.getInstance().onDirectBootUp(context);
    }
}
