package com.garrobex.ema.eventinterface.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.ReportLogger;

/**
 * Extends BroadcastReceivers to apply the strategy pattern. Each subclass will have its own onEventReceived() and matchesAction()
 * functions which will be called in onReceive()
 *
 * @see BroadcastReceiver
 */
public abstract class EmaBroadcastReceiver extends BroadcastReceiver {

    /**
     * Checked before every onEventReceived call. Returning false only logs a warning, and the intent
     * is dropped.
     */
    protected abstract boolean matchesAction( final Intent intent );

    protected abstract void onEventReceived( final Context context, final Intent intent );

    /**
     * Logs the received action and passes intents with a valid action to onEventReceived()
     *
     * @param context the Context in which the receiver is running.
     * @param intent  the Intent being received.
     */
    @Override
    public void onReceive( Context context, Intent intent ) {
        final ReportLogger reportLogger = ReportLogger.getInstance();
        // A null action is logged as the text "null" by string concatenation.
        reportLogger.log( ReportLogger.debugLevel, this.getClass(), "Received event: " + intent.getAction() );
        if( matchesAction( intent ) ) {
            reportLogger.log( ReportLogger.debugLevel, this.getClass(), "Action valid" );
            onEventReceived( context, intent );
        } else {
            reportLogger.log( ReportLogger.warningLevel, this.getClass(),
                    getClass().getName() + " received invalid intent action: [" + intent.getAction() + "]" );
        }
    }

}
