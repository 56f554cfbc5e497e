/*
 * Accepts the Knox LAUNCH_APP action, compared ignoring case, and forwards a copy of the intent to
 * the EMA service, so the dispatcher gets a copy rather than the delivered instance.
 */
package com.garrobex.ema.event.receiver;

import android.content.Context;
import android.content.Intent;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

import dispatch.JobDispatcher;

/**
 * Samsung Knox specific receiver: forwards LAUNCH_APP intents to the EMA service.
 */
public class BulkEnrollmentReceiver extends EmaBroadcastReceiver {

    @Override
    protected boolean matchesAction(final Intent intent) {
        return "com.sec.enterprise.knox.intent.action.LAUNCH_APP".equalsIgnoreCase(intent.getAction());
    }

    @Override
    public void onEventReceived(final Context context, final Intent intent) {

        JobDispatcher.getInstance().dispatchToEmaService(context, new Intent(intent));
    }
}
