/*
 * Accepts Intent.ACTION_TIME_CHANGED, whose action string is android.intent.action.TIME_SET, and
 * forwards a copy of the intent to the EMA service.
 */
package com.garrobex.ema.event.receiver;

import android.content.Intent;

/**
 * BroadcastReceiver reacting to device TIME_SET
 */
public class TimeSetReceiver extends StaticBroadcastEventReceiver {

    @Override
    protected boolean matchesAction(final Intent intent) {
        return Intent.ACTION_TIME_CHANGED.equalsIgnoreCase(intent.getAction());
    }
}
