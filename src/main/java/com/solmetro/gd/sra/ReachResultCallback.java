package com.solmetro.gd.sra;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.reauth2.ReAuthListener;

/**
 * Receives the outcome of a re-authentication started for an SRA REACH action.
 */
final class ReachResultCallback implements ReAuthListener {
    final SraResponseHandler handler;

    ReachResultCallback(SraResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReAuthResult(String requestId, String result, String errorInfo, boolean canRetry) {
        AnalyticsLogger.logSerial(handler.logTag, "[SRA] REACH result: " + result + (errorInfo != null ? " " + errorInfo : ""));
    }
}
