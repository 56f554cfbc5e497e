/*
 * Bridges EMA service broadcasts to an EmaEventListener. The constructor builds an IntentFilter
 * from the given actions and registers the receiver through BroadcastRegistrar right away. A new
 * instance therefore starts receiving at once and must be released with unregister. onReceive maps
 * each known action string to one listener callback.
 */
package com.garrobex.ema.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import emaclient.EmaEventListener;

import broadcast.BroadcastRegistrar;

import java.util.List;

public class EMAServiceEventReceiver extends BroadcastReceiver {

    private final Context context;
    private final EmaEventListener listener;
    public EMAServiceEventReceiver(final Context context, final EmaEventListener listener, final List<String> actionsList ) {
        this.listener = listener;
        this.context = context;

        final IntentFilter intentFilter = new IntentFilter();

        for( final String action : actionsList ) {
            intentFilter.addAction( action );
        }

        // listener and context are assigned before this call, so both are already set once the
        // receiver is registered.
        BroadcastRegistrar.getInstance( this.context ).registerReceiver( this, intentFilter );
    }

    public void unregister() {
        if( context != null ) {
            BroadcastRegistrar.getInstance( context ).unregisterReceiver( this );
        }
    }

    /**
     * Listens to the action changes and invokes appropriate action(s) based on the action received
     *
     * @param context Context in which the receiver is running.
     * @param intent  Intent being received.
     */
    @Override
    public void onReceive( final Context context, final Intent intent ) {
        // Only actions that are both in the filter and in this chain reach the listener; any other
        // action is ignored. Only the apps-require-attention action passes the intent extras on,
        // and those may be null.
        final String action = intent.getAction();
        if( "ACTION.PROFILES_CHANGED".equals( action ) ) {
            listener.onProfilesChanged();
        } else if( "ACTION.APPLICATIONS_CHANGED".equals( action ) ) {
            listener.onApplicationsChanged();
        } else if( "ACTION.COMPLIANCE".equals( action ) ) {
            listener.onCompliance();
        } else if( "ACTION.GOOD_CHANGED".equals( action ) ) {
            listener.onGoodChanged();
        } else if( "ACTION.UNMANAGE".equals( action ) ) {
            listener.onUnmanage();
        } else if( "ACTION.UNMANAGE_EXIT_REQUIRED".equals( action ) ) {
            listener.onUnmanageExitRequired();
        } else if( "ACTION.INSTALL.CERTS".equals( action ) ) {
            listener.onInstallCerts();
        } else if( "ACTION.APPS.REQUIRE.ATTENTION".equals( action ) ) {
            listener.onAppsRequireAttention( intent.getExtras() );
        }
    }
}
