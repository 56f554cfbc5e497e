package config;

import android.content.Context;

/**
 * Hands the application context to the policy controllers and syncs that read configuration.
 */
public class ConfigProvider {
    private final Context context;

    public ConfigProvider(Context context) {
        this.context = context;
    }
}
