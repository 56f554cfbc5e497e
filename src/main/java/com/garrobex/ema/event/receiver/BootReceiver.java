/*
 * Reacts to the two boot-completed actions by logging the call and asking JobDispatcher to run its
 * boot-up handling; unlike the StaticBroadcastEventReceiver subclasses, it does not forward the
 * intent itself.
 */
package com.garrobex.ema.event.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

import dispatch.JobDispatcher;
import logging.ReportLogger;

import java.util.Arrays;
import java.util.List;

/**
 * BroadcastReceiver reacting to device BOOT_COMPLETED and QUICKBOOT_POWERON events
 */
public class BootReceiver extends EmaBroadcastReceiver {

    private final ReportLogger logger;
    private final List<String> actions = Arrays.asList(Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON");

    public BootReceiver() {
        logger = ReportLogger.getInstance();
    }

    @Override
    protected boolean matchesAction(final Intent intent) {
        // List.contains compares exactly, so case matters here, unlike the other receivers; a null
        // action simply gives false.
        return actions.contains(intent.getAction());
    }

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onEventReceived(final Context context, final Intent intent) {

        logger.log(ReportLogger.infoLevel, getClass(), "BootReceiver call");

        JobDispatcher.getInstance().onBootup(context);
    }
}
