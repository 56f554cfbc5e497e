/*
 * Holds one static Listener, null until set; callers in this package cast it to AnalyticsManager.
 */
package com.solmetro.gd.tracking;

public final class ProviderHolder {
    private static Listener provider = null;

    public static Listener getProvider() {
        return provider;
    }

    public static void setProvider(final Listener provider) {
        ProviderHolder.provider = provider;
    }
}
