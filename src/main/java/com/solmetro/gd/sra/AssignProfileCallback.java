package com.solmetro.gd.sra;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.profileoverride.GDBISProfileOverrideCallback;

/**
 * Logs the outcome of an assign profile request made for an SRA action.
 */
final class AssignProfileCallback implements GDBISProfileOverrideCallback {

    @Override
    public void onProfileOverrideApplied(int result, String details) {
        AnalyticsLogger.logVerbose(AssignProfileCallback.class, "[Assign Profile] Result: " + result + " details: " + details);
    }
}
