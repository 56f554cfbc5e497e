package com.solmetro.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import app.gd.GdEventDispatcher;
import buttonactions.ButtonController;
import com.solmetro.gd.GDAppEventType;
import com.solmetro.launcher.button.LauncherButtonView;
import launcherutil.EventBus;
import launcherutil.GdLogger;
import activityfilter.LauncherActivityFilter;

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
    private boolean authorized;

    private LauncherConfig() {
    }

    public static LauncherConfig getInstance() {
        return instance;
    }

    /**
     * Keeps the application context, so launcher code can reach it without one of its own. While
     * the GD runtime has authorized the app, each screen that the launcher's activity filter
     * (activityfilter.LauncherActivityFilter, with the activity list and mode) leaves out shows the launcher
     * button once resumed; a tap opens the launch pad. The GD events that the application's
     * dispatcher hands on tell of authorization, and each change is posted as
     * "gd_authorized_state_changed" (the launch pad closes on false).
     */
    public static void initialize(Context context, Collection<Class> activities, FilterMode mode) {
        instance.context = context.getApplicationContext();
        instance.authorized = false;
        GdLogger.init(instance.context);
        GdEventDispatcher.getInstance().addListener(event -> {
            if (event.getEventType() == GDAppEventType.GDAppEventAuthorized || event.getEventType() == GDAppEventType.GDAppEventNotAuthorized) {
                instance.authorized = event.getEventType() == GDAppEventType.GDAppEventAuthorized;
                EventBus.post(instance.authorized, "gd_authorized_state_changed");
            }
        });
        final LauncherActivityFilter exempt = new LauncherActivityFilter(activities, mode);
        ((Application) instance.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private ButtonController buttons;

            @Override
            public void onActivityResumed(Activity activity) {
                if (!instance.authorized || exempt.matches(activity) || LauncherButtonView.findIn(activity) != null) {
                    return;
                }
                ViewGroup content = activity.findViewById(android.R.id.content);
                LauncherButtonView button = LauncherButtonView.inflate2(activity, content);
                content.addView(button);
                button.setOnClickListener(v -> activity.startActivity(new Intent(activity, LaunchPadActivity.class)));
                if (buttons == null) {
                    buttons = new ButtonController();
                }
                buttons.attach(activity);
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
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
