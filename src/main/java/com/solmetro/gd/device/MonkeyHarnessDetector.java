package com.solmetro.gd.device;

import android.app.ActivityManager;

/**
 * Tells whether the app is driven by the monkey tool or runs in a test harness.
 */
public final class MonkeyHarnessDetector {

    public static boolean isDetected() {
        return ActivityManager.isUserAMonkey() || ActivityManager.isRunningInTestHarness();
    }
}
