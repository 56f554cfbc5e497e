/*
 * Receives keyed app states that other apps send through the androidx enterprise feedback service,
 * turns each into a Bundle with fixed keys, and hands the whole batch with its requestSync flag to
 * JobDispatcher for storage.
 */
package com.garrobex.ema.event.receiver;

import android.os.Bundle;

import androidx.enterprise.feedback.KeyedAppStatesService;
import androidx.enterprise.feedback.ReceivedKeyedAppState;

import dispatch.JobDispatcher;
import logging.ReportLogger;

import java.util.ArrayList;
import java.util.Collection;

public class FeedbackServiceReceiver extends KeyedAppStatesService {
    private final ReportLogger logger;

    public FeedbackServiceReceiver() {
        logger = ReportLogger.getInstance();
    }

    /**
     * Package name, key, severity and timestamp are always written; message and data are optional,
     * so their keys are absent rather than null when the sender gave none.
     */
    private Bundle toBundle(final ReceivedKeyedAppState keyedAppState) {
        Bundle bundle = new Bundle();
        bundle.putString("APP_FEEDBACK_PACKAGE_NAME", keyedAppState.getPackageName());
        bundle.putString("APP_STATE_KEY", keyedAppState.getKey());
        bundle.putInt("APP_STATE_SEVERITY", keyedAppState.getSeverity());
        bundle.putLong("APP_STATE_TIMESTAMP", keyedAppState.getTimestamp());

        if (keyedAppState.getMessage() != null) {
            bundle.putString("APP_STATE_MESSAGE", keyedAppState.getMessage());
        }
        if (keyedAppState.getData() != null) {
            bundle.putString("APP_STATE_DATA", keyedAppState.getData());
        }

        return bundle;
    }

    @Override
    public void onReceive(final Collection<ReceivedKeyedAppState> appStates, final boolean requestSync) {
        logger.log(ReportLogger.debugLevel, getClass(), "Received app feedback INTENT ( requestSync:" + requestSync + "): " + appStates);
        final ArrayList<Bundle> parcelledAppStates = new ArrayList<>();

        for (final ReceivedKeyedAppState keyedAppState : appStates) {
            parcelledAppStates.add(toBundle(keyedAppState));
        }
        // An empty batch stores nothing, and its requestSync flag is then dropped as well.
        if (!parcelledAppStates.isEmpty()) {
            JobDispatcher.getInstance().storeAppFeedback(getApplicationContext(), parcelledAppStates, requestSync);
        }
    }
}
