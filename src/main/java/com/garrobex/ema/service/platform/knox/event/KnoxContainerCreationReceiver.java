package com.garrobex.ema.service.platform.knox.event;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

import app.knox.KnoxContainer;

import logging.ReportLogger;

/**
 * This class handles the intent for the Android Knox Container creation process
 */

public class KnoxContainerCreationReceiver extends EmaBroadcastReceiver {

    private final int requestId;
    protected Context context;
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Creates an instance of KnoxContainerCreationReceiver
     *
     * @param requestId The knox container creation request Id
     */
    public KnoxContainerCreationReceiver(final int requestId, final Context context) {
        this.requestId = requestId;
        this.context = context;
    }

    public void unregister() {
        this.context.unregisterReceiver(this);
    }

    public void register() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.knox.container.creation.status");
        this.context.registerReceiver(this, filter);
    }

    @Override
    protected boolean matchesAction(final Intent intent) {
        return "com.samsung.knox.container.creation.status".equalsIgnoreCase(intent.getAction());
    }

    @Override
    public void onEventReceived(final Context context, final Intent intent) {
        final Bundle extras = intent.getExtras();
        int requestId = -1;
        int requestStatus = -1014; // value in case of null extras

        if (extras != null) {
            requestId = extras.getInt("requestId");
            requestStatus = extras.getInt("code");
        }

        logger.log(ReportLogger.infoLevel, getClass(), "Container creation status: request Id: " + requestId + " status: " + requestStatus);

        if (this.requestId == requestId) {
            if (requestStatus >= 0) {
                // if the status is not negative then the status is the container Id
                // the container has been created successfully
                logger.log(ReportLogger.infoLevel, getClass(), "Container created successfully. ContainerId: " + requestStatus);
            } else {
                // error code is returned
                // the request to create the container has fail
                logger.log(ReportLogger.errorLevel, getClass(), "Container creation failed with error code = " + requestStatus);
            }

            logger.log(ReportLogger.infoLevel, getClass(), "Container creation finished, unregister receiver");
            this.unregister();
            KnoxContainer.setPendingContainerId(requestStatus);
        } else {
            logger.log(ReportLogger.infoLevel, getClass(), "Not the expected container.");
        }
    }
}
