/*
 * Handles MY_PACKAGE_REPLACED, which MyPackageReplacedReceiver also matches: it forwards a copy of
 * the intent like the other StaticBroadcastEventReceiver subclasses, then disables its own
 * component.
 */
package com.garrobex.ema.event.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

@Deprecated
/**
 * EventReceiver is deprecated.
 * Forwards MY_PACKAGE_REPLACED and then disables itself.
 */
public final class EventReceiver extends StaticBroadcastEventReceiver {

    @Override
    protected boolean matchesAction(final Intent intent) {
        return Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase(intent.getAction());
    }

    @Override
    public void onEventReceived(final Context context, final Intent intent) {
        // Forwarding comes first so this delivery still reaches the service; after the disable
        // this component gets no further broadcasts, and DONT_KILL_APP keeps the process running.
        super.onEventReceived(context, intent);
        // disable this package replacement receiver
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, EventReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
