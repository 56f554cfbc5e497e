package com.solmetro.gd.mtd;

import android.content.Context;

import com.garrobex.security.mtd.MTDBackgroundService;
import com.garrobex.security.mtd.datacollection.SensorManager;
import com.garrobex.security.mtd.ndkproxy.MTDCommonLibraryImpl;

/**
 * Keeps the MTD background service in line with the MTD configuration and container state the
 * native side reports.
 */
public final class MtdNotifier {
    private static final MtdNotifier instance = new MtdNotifier();

    private MtdNotifier() {
    }

    public static MtdNotifier getInstance() {
        return instance;
    }

    /**
     * The configuration changed: data collection is set up again from the refreshed MTD policy.
     */
    public void checkConfig(Context context) {
        SensorManager.applyPolicy(context);
    }

    /**
     * The container resumed: collection starts again unless MTD is off or the container locked.
     */
    public void resume(Context context) {
        SensorManager.applyPolicy(context);
    }

    /**
     * The container went to sleep: the service stops when it is no longer needed.
     */
    public void sleep(Context context) {
        MTDBackgroundService.stopServiceIfUnneeded(context);
    }

    /**
     * A scan status changed.
     */
    public void updateStatus(Context context) {
        refresh(context);
    }

    private void refresh(Context context) {
        if (MTDCommonLibraryImpl.getInstance().commonLibIsMTDEnabled()) {
            context.startService(MTDBackgroundService.serviceIntent(context));
        } else {
            context.stopService(MTDBackgroundService.serviceIntent(context));
        }
    }
}
