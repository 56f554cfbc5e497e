/*
 * Exposes IUEMService to bound clients: start disables Google Play cross-profile intents and stop
 * enables them. Each goes through JobDispatcher with the application context and the caller's
 * ResultReceiver, which may be null. The lifecycle callbacks only log and defer to Service.
 */
package com.garrobex.ema.uem;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ResultReceiver;

import dispatch.JobDispatcher;

import logging.ReportLogger;

public class UEMService extends Service {
    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Calls from other processes run these methods on a Binder thread, not the main thread.
     */
    private final IUEMService.Stub binder = new IUEMService.Stub() {
        public void start(ResultReceiver resultReceiver) {
            JobDispatcher.getInstance().disableGooglePlayCrossProfileIntents(UEMService.this.getApplicationContext(), resultReceiver);
        }

        public void stop(ResultReceiver resultReceiver) {
            JobDispatcher.getInstance().enableGooglePlayCrossProfileIntents(UEMService.this.getApplicationContext(), resultReceiver);
        }
    };

    public UEMService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.log(ReportLogger.infoLevel, this.getClass(), "OnBind()");
        // Every bind, whatever the intent, receives this same binder.
        return this.binder;
    }

    public void onCreate() {
        super.onCreate();
        logger.log(ReportLogger.infoLevel, this.getClass(), "OnCreate()");
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        logger.log(ReportLogger.infoLevel, this.getClass(), "onStart()");
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.log(ReportLogger.infoLevel, this.getClass(), "onStartCommand()");
        // The restart behaviour is Service's default.
        return super.onStartCommand(intent, flags, startId);
    }
}
