/*
 * Keeps the main EMAService bound for as long as this DeviceAdminService instance lives. onCreate
 * binds it with BIND_AUTO_CREATE, which starts the service if needed, and onDestroy unbinds it.
 * The bound flag guards both steps so that neither runs twice in a row.
 */
package com.garrobex.ema.service;

import android.app.admin.DeviceAdminService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import logging.ReportLogger;

/**
 * Helper service for allowing device administration to start the main EMA service.
 */
public final class EMADeviceAdminService extends DeviceAdminService {

    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Set when bindService registers the binding, which stays registered across disconnects.
     * Cleared on unbind.
     */
    private boolean bound = false;
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            bound = true;
            logger.log( ReportLogger.infoLevel, this.getClass(), "EmaService has been bound" );
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            logger.log( ReportLogger.infoLevel, this.getClass(), "EmaService has been unbound" );
        }
    };


    private void unbindEmaService() {
        if( bound ) {
            unbindService( connection );
            bound = false;
        }
    }

    private void bindEmaService() {
        if( !bound ) {
            // If bindService returns false, the flag stays false and onDestroy skips the unbind
            // call.
            bound = bindService( new Intent( this, EMAService.class ), connection, Context.BIND_AUTO_CREATE );
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bindEmaService();
        logger.log( ReportLogger.infoLevel, EMADeviceAdminService.class, "EMADeviceAdminService onCreate" );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding releases the BIND_AUTO_CREATE hold, so EMAService may stop if no other client
        // keeps it bound or started.
        unbindEmaService();
        logger.log( ReportLogger.infoLevel, EMADeviceAdminService.class, "EMADeviceAdminService onDestroy" );

    }


}
