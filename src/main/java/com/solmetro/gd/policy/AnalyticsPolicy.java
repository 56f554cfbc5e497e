package com.solmetro.gd.policy;

/**
 * Which analytics tracking the policy enables; the analytics provider answers it.
 */
public interface AnalyticsPolicy {
    boolean isUsageTrackingEnabled();

    boolean isCrashTrackingEnabled();
}
