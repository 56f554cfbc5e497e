package com.garrobex.security.mtd;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.garrobex.security.mtd.datacollection.SensorPollingService;
import com.garrobex.security.mtd.ndkproxy.MTDCommonLibraryImpl;
import com.garrobex.security.mtd.policy.MTDPolicy;
import com.solmetro.gd.diagnostics.DebugLog;
import com.solmetro.gd.logging.TraceLog;

public class MTDBackgroundService extends SensorPollingService {

    private final LocalBinder binder = new LocalBinder();

    /**
     * Creates an intent for launching the service.
     *
     * @param context the context
     * @return intent associated with the given context
     */
    public static Intent serviceIntent(Context context) {
        DebugLog.logDebug("MBS", "", new Throwable());
        Intent serviceIntent = new Intent(context, MTDBackgroundService.class);
        return serviceIntent;
    }

    /**
     * Stops the service unless MTD is enabled, data collection or APK scanning is enabled
     * and the container is not locked.
     *
     * @param context the context
     */
    public static void stopServiceIfUnneeded(Context context) {
        DebugLog.logDebug("MBS", "", new Throwable());
        MTDCommonLibraryImpl commonLib = MTDCommonLibraryImpl.getInstance();
        MTDPolicy policy = commonLib.commonLibGetMTDPolicy();

        // Keeps running only when MTD is enabled, data collection or APK scanning is on, and the container
        // is unlocked; in every other case the service is stopped.
        if (!(commonLib.commonLibIsMTDEnabled() && (policy.isDataCollectionEnabled() || policy.isApkScanningEnabled()) && !commonLib.commonLibIsContainerLocked())) {
            context.stopService(MTDBackgroundService.serviceIntent(context));
        }
    }

    @Override
    protected void handleWork(Intent intent) {
        TraceLog.log("MBS", "");
        handleIntent(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        TraceLog.log("MBS", "");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate so the base service is set up before the thread starts.
        startBackgroundThread();
        TraceLog.log("MBS", "");
    }

    @Override
    public void onDestroy() {
        TraceLog.log("MBS", "");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TraceLog.log("MBS", "");
        onStartCommand2(intent, flags, startId);
        // START_STICKY makes Android recreate the service after it is killed, possibly calling
        // onStartCommand with a null intent.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        TraceLog.log("MBS", "");
        return super.onUnbind(intent);
    }

    /**
     * Returns the service object itself, so it works only for clients in the same process;
     * SensorServiceConnection depends on that cast.
     */
    public final class LocalBinder extends Binder {
        public final MTDBackgroundService getService() {
            return MTDBackgroundService.this;
        }
    }

}
