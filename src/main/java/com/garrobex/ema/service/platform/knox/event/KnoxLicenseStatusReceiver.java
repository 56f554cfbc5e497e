package com.garrobex.ema.service.platform.knox.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import logging.ReportLogger;

/**
 * This class handles the intent for the Android Knox license activation process
 */

public class KnoxLicenseStatusReceiver extends BroadcastReceiver {

    private Context context;
    private final ReportLogger logger = ReportLogger.getInstance();
    private int errorCode = -1;

    public KnoxLicenseStatusReceiver(final Context context) {
        this.context = context;
    }

    /**
     * It unregisters License Activation Event
     */
    public void unregister() {
        this.context.unregisterReceiver(this);
    }

    /**
     * It registers License Activation Event
     */
    public void register() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        context.registerReceiver(this, filter);
    }

    /**
     * Indicate the error code.
     *
     * @return the last license error code, 0 after a successful activation, -1 if none was received
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Receive knox license status event action.
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        logger.log(ReportLogger.infoLevel, getClass(), "Received " + intent.getAction());

        String status = "fail";
        int resultType = 800;
        final String intentAction = intent.getAction();
        this.context = context;

        if ("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equals(intentAction)) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                status = bundle.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                this.errorCode = bundle.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE");
                resultType = bundle.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE");
            }

            logger.log(ReportLogger.infoLevel, getClass(), "KLM Callback. status: " + status + " errorCode: " + errorCode
                    + " resultType: " + resultType);

            if ("success".equalsIgnoreCase(status)) {
                this.errorCode = 0;
            }

            // result type 801 does not wake up waiting threads
            if (resultType != 801) {
                synchronized (this) {
                    notify();
                }
            }
        }
    }
}
