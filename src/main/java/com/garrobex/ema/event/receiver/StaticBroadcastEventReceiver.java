package com.garrobex.ema.event.receiver;

import android.content.Context;
import android.content.Intent;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

import dispatch.JobDispatcher;

/**
 * Abstract receiver class used as a dispatcher for service requests. Used for statically registered receivers.
 * <p>
 * Forwards a copy of the received intent to the EMA service.
 */
public abstract class StaticBroadcastEventReceiver extends EmaBroadcastReceiver {

    /**
     * Forwards a copy of the intent, so later changes by the service do not touch the delivered
     * broadcast.
     */
    @Override
    public void onEventReceived(final Context context, final Intent intent) {
        JobDispatcher.getInstance().dispatchToEmaService(context, new Intent(intent));
    }
}
