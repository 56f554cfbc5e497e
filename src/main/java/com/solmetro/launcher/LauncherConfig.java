package com.solmetro.launcher;

import android.content.Context;

import f4.EventBus;

import java.util.Collection;

/**
 * Entry point of the launcher library. The application calls initialize once, with the activities
 * that the launcher filter treats specially and the mode that says how.
 */
public class LauncherConfig {

    /**
     * Exclusive: the listed activities (and the launcher's own screens) are the ones the filter
     * matches.
     */
    public enum FilterMode {
        Exclusive
    }

    private static final LauncherConfig instance = new LauncherConfig();

    private Context context;

    private LauncherConfig() {
    }

    public static LauncherConfig getInstance() {
        return instance;
    }

    /**
     * Keeps the application context, so launcher code can reach it without one of its own. The
     * activity list and mode are for the launcher's activity filter (j3.LauncherActivityFilter),
     * which nothing in this build consults yet.
     */
    public static void initialize(Context context, Collection<Class> activities, FilterMode mode) {
        instance.context = context.getApplicationContext();
    }

    public boolean isInitialized() {
        return context != null;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Called when the user logs out from the launch pad. The launcher holds no session of its own,
     * so it posts a "launcher_logout" event for the application to act on.
     */
    public void logout() {
        EventBus.postEvent(new EventBus.Event("launcher_logout"));
    }
}
