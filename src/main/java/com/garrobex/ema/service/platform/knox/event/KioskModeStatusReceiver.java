package com.garrobex.ema.service.platform.knox.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import kiosk.KioskSignals;

import logging.ReportLogger;

/**
 * Kiosk Mode status Receiver.
 */
public class KioskModeStatusReceiver extends BroadcastReceiver {

    private final ReportLogger logger = ReportLogger.getInstance();
    private final Context context;
    KioskSignals listener = null;
    private static final Object lock = new Object();

    /**
     * Creates an instance of {@link KioskModeStatusReceiver}
     *
     * @param context application context
     */
    public KioskModeStatusReceiver(final Context context) {
        this.context = context;
    }

    /**
     * It register kiosk mode status
     */
    public void register() {
        final IntentFilter entfilter = new IntentFilter();
        entfilter.addAction("com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT");
        entfilter.addAction("com.samsung.android.knox.intent.action.DISABLE_KIOSK_MODE_RESULT");
        entfilter.addAction("com.samsung.android.knox.intent.action.UNEXPECTED_KIOSK_BEHAVIOR");
        context.registerReceiver(this, entfilter);
    }

    public void setListener(KioskSignals listener) {
        this.listener = listener;
    }

    /**
     * Receive the kiosk mode event action.
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        logger.log(ReportLogger.infoLevel, getClass(), "Received " + intent.getAction());
        final String action = intent.getAction();

        if (action.equals("com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT")) {
            int kioskResult = -1;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                kioskResult = extras.getInt("com.samsung.android.knox.intent.extra.KIOSK_RESULT");
                if (kioskResult == 0) {
                    // on success only the shared lock is taken, nothing is notified
                    synchronized (lock) {
                    }
                }
            }
            listener.signalEnabled();
        } else if (action.equals("com.samsung.android.knox.intent.action.DISABLE_KIOSK_MODE_RESULT")) {
            int kioskResult = -1;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                kioskResult = extras.getInt("com.samsung.android.knox.intent.extra.KIOSK_RESULT");
                if (kioskResult == 0) {
                    // on success only the shared lock is taken, nothing is notified
                    synchronized (lock) {
                    }
                }
            }
            listener.signalDisabled();
        } else if (action.equals("com.samsung.android.knox.intent.action.UNEXPECTED_KIOSK_BEHAVIOR")) {
            logger.log(ReportLogger.errorLevel, getClass(), "Unexpected kiosk mode behavior encountered.");
        }
    }
}
