package com.solmetro.gd.ui_control;

import android.app.Activity;
import android.os.Bundle;

import com.solmetro.gd.runnables.ActivityTracker;

/**
 * Tells the GD runtime about the lifecycle of one activity: the activity in the foreground is the
 * one the runtime shows its screens over.
 */
public class GDMonitorActivityImpl {
    private final Activity activity;

    public GDMonitorActivityImpl(Activity activity) {
        this.activity = activity;
    }

    public void ActivityImpl_onCreate(Bundle savedInstanceState) {
    }

    public void ActivityImpl_onDestroy() {
    }

    public void ActivityImpl_onPause() {
    }

    /**
     * The resumed activity becomes the foreground one.
     */
    public void ActivityImpl_onResume() {
        ActivityTracker.getInstance().setCurrentActivity(activity);
    }

    public void ActivityImpl_onStart() {
    }

    public void ActivityImpl_onStop() {
    }

    public void ActivityImpl_onUserInteraction() {
    }
}
