package com.garrobex.attestation.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives connectivity broadcasts and passes each one on to the observer.
 */
final class ComplianceState extends BroadcastReceiver {
    private final ConnectivityObserver observer;

    ComplianceState(ConnectivityObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        observer.onConnectivityChanged();
    }
}
