package com.solmetro.gd.sra;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.profileoverride.GDBISProfileOverrideCallback;

/**
 * Logs the outcome of a revert profile request made while handling an SRA response.
 */
final class RevertProfileCallback implements GDBISProfileOverrideCallback {

    @Override
    public void onProfileOverrideApplied(int result, String details) {
        AnalyticsLogger.logVerbose(RevertProfileCallback.class, "[Revert Profile] Result: " + result + " details: " + details);
    }
}
