package config;

import android.content.Context;

/**
 * Handed to the syncs that read configuration; nothing reads the context, so it is not kept.
 */
public class ConfigProvider {
    public ConfigProvider(Context context) {
    }
}
