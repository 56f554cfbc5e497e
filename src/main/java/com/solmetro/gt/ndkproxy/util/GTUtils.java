package com.solmetro.gt.ndkproxy.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

import com.solmetro.gt.context.GTBaseContext;

import java.util.List;

/**
 * Helpers of the GT layer: emulator and foreground checks, receiver registration on the application context,
 * waiting. The client installs no test context, so no query is answered from test data.
 */
public final class GTUtils {

    public static boolean hasTestContext() {
        return false;
    }

    public static String getTestDataFor(String query) {
        return null;
    }

    public static boolean isSimulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    public static boolean isMyProcessInUIForeground() {
        ActivityManager manager = (ActivityManager) GTBaseContext.getInstance().getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * Registers on the application context; flags as for Context.registerReceiver (4: not exported).
     */
    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        GTBaseContext.getInstance().getApplicationContext().registerReceiver(receiver, filter, flags);
    }

    public static void waitFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
