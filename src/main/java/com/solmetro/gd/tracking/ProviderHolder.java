package com.solmetro.gd.tracking;

import com.solmetro.gd.analytics2.AnalyticsManager;

public final class ProviderHolder {
    private static Listener provider = null;

    /**
     * Returns null until setProvider runs. Callers cast the result to AnalyticsManager.
     */
    public static Listener getProvider() {
        return provider;
    }

    public static void setProvider(final AnalyticsManager provider) {
        ProviderHolder.provider = provider;
    }
}
