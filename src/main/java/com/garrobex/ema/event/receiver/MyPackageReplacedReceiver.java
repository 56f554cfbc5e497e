package com.garrobex.ema.event.receiver;

import android.content.Intent;

/**
 * BroadcastReceiver reacting to MY_PACKAGE_REPLACED event triggered when app is updated
 */
public class MyPackageReplacedReceiver extends StaticBroadcastEventReceiver {

    @Override
    protected boolean matchesAction(final Intent intent) {
        return Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase(intent.getAction());
    }
}
