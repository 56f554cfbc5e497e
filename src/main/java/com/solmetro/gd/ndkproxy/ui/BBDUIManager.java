package com.solmetro.gd.ndkproxy.ui;

import android.app.Activity;

import com.solmetro.gd.runnables.ActivityTracker;

/**
 * Knows the screen the GD runtime shows its UI over: the activity in the foreground.
 */
public final class BBDUIManager {
    private static final BBDUIManager instance = new BBDUIManager();

    private BBDUIManager() {
    }

    public static BBDUIManager getInstance() {
        return instance;
    }

    public Activity getCurrentUI() {
        return ActivityTracker.getInstance().getCurrentActivity();
    }
}
