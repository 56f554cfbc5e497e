/*
 * Handles the result of a config GET. It logs the delivery flag, reason code and response through
 * the owner's log class. A delivered response marks the owner's session as needing a refresh, but
 * only when the handler was built with reconnectOnSuccess. An undelivered response with certain
 * reason codes asks the owner's retry scheduler for a config retry.
 */
package com.solmetro.gd.request.handlers;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.analytics.TraceLog;
import com.solmetro.gd.network.DeliveryReason;
import com.solmetro.gd.network.ResultCallback;
import java.util.Locale;

final class ConfigResponseHandler implements ResultCallback {
    final RequestManager owner;
    final ResultCallback callback;
    final boolean reconnectOnSuccess;

    ConfigResponseHandler(RequestManager owner, boolean reconnectOnSuccess) {
        this.owner = owner;
        this.callback = null;
        this.reconnectOnSuccess = reconnectOnSuccess;
    }

    @Override
    public final void onResult(boolean delivered, int reason, String response) {
        AnalyticsLogger.logDetail((Object) this.owner.logClass, String.format(Locale.getDefault(), "GET Config Response - Delivered: %b Reason: %d (%s)", new Object[]{Boolean.valueOf(delivered), Integer.valueOf(reason), DeliveryReason.describe(reason)}));
        TraceLog.write("GET Config Response: " + response, this.owner.logClass);
        if (this.callback != null) {
            this.callback.onResult(delivered, reason, response);
        }
        if (delivered) {
            if (this.reconnectOnSuccess) {
                this.owner.getSession().setRefreshNeeded(true);
            }
        } else if (true != delivered) {
            // Only these five reason codes schedule a retry; any other failure, such as 1007, is
            // logged and then dropped.
            if (reason == 1005 || reason == 1003 || reason == 1010 || reason == 1013 || reason == 1014) {
                this.owner.retryScheduler.scheduleConfigRetry();
            }
        }
    }
}
