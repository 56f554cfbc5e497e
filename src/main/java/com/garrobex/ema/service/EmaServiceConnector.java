package com.garrobex.ema.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import logging.ReportLogger;

/**
 * Client that binds to the EMA service.
 */
public final class EmaServiceConnector {

    private final Context context;
    private final ReportLogger logger = ReportLogger.getInstance();
    private ResultCallback callback;
    /**
     * True only between onServiceConnected and disconnect. A dropped service also unbinds, so
     * there is no automatic reconnect.
     */
    private boolean connected;
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            connected = true;
            callback.onResult( IEMAService.Stub.asInterface( service ) );
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            disconnect();
        }
    };

    /**
     * Instances come only from create.
     */
    private EmaServiceConnector( Context context ) {
        this.context = context;
    }

    /**
     * Factory method for building EMA service client instances.
     *
     * @param context the caller's context
     * @return a new EMA service client
     */
    public static EmaServiceConnector create( Context context ) {
        return new EmaServiceConnector( context );
    }

    /**
     * Returns true if the client object is connected to the service.
     *
     * @return true if the client object is connected to the service
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Disconnects from the service.
     */
    public void disconnect() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // call this only after a successful connect.
        connected = false;
        context.unbindService( connection );
    }

    /**
     * Connects to the service.
     *
     * @param callback the ResultCallback to receive the IEMAService interface
     */
    public void connect( ResultCallback callback ) {
        logger.log( ReportLogger.infoLevel, EmaServiceConnector.class, "Connecting to EMA Service" );
        this.callback = callback;
        // Bind service to the package the calling process is running in
        if( !context.bindService( new Intent( context, EMAService.class ), connection, Context.BIND_AUTO_CREATE ) ) {
            throw new RuntimeException( "Fails to bind ema service" );
        }
    }
}
