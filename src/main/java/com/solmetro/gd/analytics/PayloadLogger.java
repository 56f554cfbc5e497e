package com.solmetro.gd.analytics;

/**
 * Logs payloads received from the analytics and SRA services at detail level.
 */
public final class PayloadLogger {

    public static void logPayload(String payload, Class tag) {
        AnalyticsLogger.logDetail(tag, payload);
    }
}
