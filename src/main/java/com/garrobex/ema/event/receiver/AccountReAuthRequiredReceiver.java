/*
 * Accepts the account re-authentication broadcast, matched ignoring case, and forwards a copy of
 * the intent to the EMA service through StaticBroadcastEventReceiver.
 */
package com.garrobex.ema.event.receiver;

import android.content.Intent;

public class AccountReAuthRequiredReceiver extends StaticBroadcastEventReceiver {

    @Override
    protected boolean matchesAction(Intent intent) {
        return "com.google.android.gms.auth.ACCOUNT_REAUTH_REQUIRED".equalsIgnoreCase(intent.getAction());
    }
}
