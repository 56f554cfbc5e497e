/*
 * Accepts LOCALE_CHANGED, compared ignoring case, and forwards a copy of the intent to the EMA
 * service.
 */
package com.garrobex.ema.event.receiver;

import android.content.Intent;

/**
 * BroadcastReceiver reacting to LOCALE_CHANGED
 */

public class LocaleChangedReceiver extends StaticBroadcastEventReceiver {
    @Override
    protected boolean matchesAction(final Intent intent) {
        return Intent.ACTION_LOCALE_CHANGED.equalsIgnoreCase(intent.getAction());
    }
}
