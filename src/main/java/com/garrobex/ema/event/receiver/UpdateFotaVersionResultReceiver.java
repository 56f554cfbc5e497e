/*
 * Accepts the Knox FOTA version result action, ignoring case, and forwards a copy of the intent to
 * the EMA service through StaticBroadcastEventReceiver.
 */
package com.garrobex.ema.event.receiver;

import android.content.Intent;

/**
 * BroadcastReceiver reacting UPDATE_FOTA_VERSION_RESULT
 */
public class UpdateFotaVersionResultReceiver extends StaticBroadcastEventReceiver {
    @Override
    protected boolean matchesAction(final Intent intent) {
        return "com.samsung.android.knox.intent.action.UPDATE_FOTA_VERSION_RESULT".equalsIgnoreCase(intent.getAction());
    }
}
