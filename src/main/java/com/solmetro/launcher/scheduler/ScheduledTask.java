package com.solmetro.launcher.scheduler;

import android.os.Handler;
import android.os.Looper;

import com.solmetro.launcher.controller.LauncherController;

/**
 * Refreshes the launcher's application list on the main thread after the given delay.
 */
public final class ScheduledTask {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Nothing is refreshed when no launcher controller is active when the delay ends.
     */
    public static void schedule(long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LauncherController controller = LauncherController.peekInstance();
                if (controller != null) {
                    controller.refreshRepository();
                }
            }
        }, delayMillis);
    }
}
