/*
 * Handles the result of a scheduled historical POST. It logs the outcome, marks the owner's
 * session for refresh on an undelivered 1007 or 1008, and otherwise may ask the retry scheduler
 * for a historical retry.
 */
package com.solmetro.gd.request.handlers;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.analytics.TraceLog;
import com.solmetro.gd.network.DeliveryReason;
import com.solmetro.gd.network.ResultCallback;
import java.util.Locale;

final class HistoricalPostResponseHandler implements ResultCallback {
    final RequestManager owner;
    final ResultCallback callback;

    HistoricalPostResponseHandler(RequestManager owner) {
        this.owner = owner;
        this.callback = null;
    }

    @Override
    public final void onResult(boolean delivered, int reason, String response) {
        AnalyticsLogger.logDetail((Object) this.owner.logClass, String.format(Locale.getDefault(), "Currently Scheduled POST Historical Request - Delivered: %b Reason: %d (%s)", new Object[]{Boolean.valueOf(delivered), Integer.valueOf(reason), DeliveryReason.describe(reason)}));
        TraceLog.write("POST Historical request Response : " + response, this.owner.logClass);
        if (this.callback != null) {
            this.callback.onResult(delivered, reason, response);
        }
        if ((!delivered && reason == 1007) || (!delivered && reason == 1008)) {
            this.owner.getSession().setRefreshNeeded(true);
        } else if (delivered || reason != 1004) {
            // Reasons 1013 and 1014 schedule a retry whatever the delivered flag is; 1002, 1003,
            // 1005 and 1010 schedule one only when undelivered.
            if ((!delivered && (reason == 1005 || reason == 1003 || reason == 1002 || reason == 1010)) || reason == 1013 || reason == 1014) {
                this.owner.retryScheduler.scheduleHistoricalRetry();
            }
        }
    }
}
