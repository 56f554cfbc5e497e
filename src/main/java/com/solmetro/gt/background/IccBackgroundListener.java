package com.solmetro.gt.background;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Tells whether the app is in the foreground, from the process lifecycle.
 */
public final class IccBackgroundListener {
    private static final IccBackgroundListener INSTANCE = new IccBackgroundListener();

    private IccBackgroundListener() {
    }

    public static IccBackgroundListener getInstance() {
        return INSTANCE;
    }

    public boolean isInForeground() {
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }
}
