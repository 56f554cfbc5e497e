package com.solmetro.gd.request.handlers;

/**
 * The analytics engine's session with its server. A request result can flag that the session must
 * be refreshed.
 */
final class AnalyticsSession {
    final void setRefreshNeeded(boolean refreshNeeded) {
    }
}
