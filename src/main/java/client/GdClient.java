package client;

import android.content.Context;

import com.solmetro.gd.GDAndroid;
import com.solmetro.launcher.LauncherConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The hosting app as the launcher sees it: the context the launcher was initialized with and the
 * boolean section policies of its GD application policy.
 */
public final class GdClient {

    public static class NotInitializedException extends Exception {
        NotInitializedException() {
            super("Launcher is not initialized.");
        }
    }

    private static final GdClient instance = new GdClient();

    public static GdClient getInstance() {
        return instance;
    }

    public Context getClient() throws NotInitializedException {
        if (!LauncherConfig.getInstance().isInitialized()) {
            throw new NotInitializedException();
        }
        return LauncherConfig.getInstance().getContext();
    }

    /**
     * Null when GD holds no application policy; otherwise its boolean entries.
     */
    public Map<String, Boolean> getPolicies() {
        Map<String, Object> policy = GDAndroid.getInstance().getApplicationPolicy();
        if (policy == null) {
            return null;
        }
        Map<String, Boolean> policies = new HashMap<>();
        for (Map.Entry<String, Object> entry : policy.entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                policies.put(entry.getKey(), (Boolean) entry.getValue());
            }
        }
        return policies;
    }
}
