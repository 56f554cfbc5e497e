/*
 * Holds one partial wake lock so the CPU stays on while a job runs. The lock lives in a static
 * field, so every instance shares it, and all access goes through the class monitor.
 * acquireWakeLock creates and acquires a lock only if none is held. releaseWakeLock releases it
 * and clears the field, so a later acquire makes a new one.
 */
package jobs;

import android.content.Context;
import android.os.PowerManager;

import logging.ReportLogger;

public class JobWakeLock {
    private static final ReportLogger logger = ReportLogger.getInstance();
    private final Context context;
    private static PowerManager.WakeLock wakeLock = null;

    public JobWakeLock(Context context) {
        this.context = context;
    }

    public void releaseWakeLock() {
        synchronized (JobWakeLock.class) {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    public boolean isBatteryOptimizationIgnored() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public void acquireWakeLock() {
        synchronized (JobWakeLock.class) {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "UEMClient:" + "EMA_JOB_WAKE_LOCK");
                logger.log(ReportLogger.infoLevel, JobWakeLock.class, "Acquiring WakeLock...");
                // Acquired without a timeout, so it stays held until releaseWakeLock is called.
                wakeLock.acquire();
            }
        }
    }
}
