package com.solmetro.gd.gnp;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.tracking.Listener;

/**
 * Receives the outcome of a push channel connection: the token once the channel opens, or the
 * error code that ended the attempt.
 */
public class ListenerHolder implements Listener.Marker {

    public void onPushToken(String token) {
        AnalyticsLogger.logVerbose(ListenerHolder.class, "Push token received.");
    }

    public void onError(int errorCode) {
        AnalyticsLogger.logVerbose(ListenerHolder.class, "Push channel error: " + errorCode);
    }
}
