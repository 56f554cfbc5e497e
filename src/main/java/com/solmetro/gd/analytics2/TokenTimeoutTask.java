package com.solmetro.gd.analytics2;

/**
 * Scheduled when a push channel connection starts; abandons the attempt if no token or error
 * arrived in time.
 */
final class TokenTimeoutTask implements Runnable {
    private final AnalyticsManager manager;

    TokenTimeoutTask(AnalyticsManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        AnalyticsManager.onPushChannelTimeout(manager);
    }
}
