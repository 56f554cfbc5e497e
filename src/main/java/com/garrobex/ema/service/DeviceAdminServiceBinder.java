/*
 * Obtains an IEMAService binder by binding to EMAService as the user the device admin component
 * may bind across to, and caches that binder. getService binds lazily while holding its lock.
 * bindAdminService waits on a ConditionVariable that the connection callback opens. A disconnect
 * clears the cached binder, so the next getService call binds again.
 */
package com.garrobex.ema.service;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.UserHandle;

import java.util.Collections;
import java.util.List;

/**
 * Binds to EMA service on the device admin target user.
 */
public class DeviceAdminServiceBinder {

    private final Context context;
    /**
     * Closed before each bind and opened by onServiceConnected, so the binding thread can wait for
     * the binder to arrive.
     */
    private final ConditionVariable serviceReady = new ConditionVariable();
    private IEMAService service;
    /**
     * True while a successful bind has not yet been undone, so a rebind knows to unbind the old
     * connection first.
     */
    private boolean connectionBound;
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            DeviceAdminServiceBinder.this.service = IEMAService.Stub.asInterface( service );
            serviceReady.open();
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            DeviceAdminServiceBinder.this.service = null;
        }
    };

    public DeviceAdminServiceBinder( Context context ) {
        this.context = context;
    }

    private IEMAService bindAdminService() {
        // Binding has to be done under EMA service device admin target user.
        service = null;
        // Drops any earlier binding before starting a new one, so the same connection is never
        // bound twice.
        if( connectionBound ) {
            context.unbindService( connection );
            connectionBound = false;
        }
        serviceReady.close();
        final ComponentName deviceAdminReceiver = new ComponentName( context, "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver" );
        final DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService( Context.DEVICE_POLICY_SERVICE );
        final List<UserHandle> targetUsers;
        if( policyManager != null ) {
            targetUsers = policyManager.getBindDeviceAdminTargetUsers( deviceAdminReceiver );
        } else {
            targetUsers = Collections.emptyList();
        }
        boolean bound = false;
        if( !targetUsers.isEmpty() ) {
            // Only the first target user returned is used. An empty list or a missing
            // DevicePolicyManager leaves bound false, which leads to the exception below.
            final UserHandle deviceAdminTarget = targetUsers.get( 0 );
            bound = policyManager.bindDeviceAdminServiceAsUser( deviceAdminReceiver, new Intent( context, EMAService.class ), connection, Context.BIND_AUTO_CREATE, deviceAdminTarget );
        }
        if( !bound ) {
            throw new UnknownErrorException( "Fails to bind ema service on device admin target user" );
        }
        connectionBound = true;
        // Waits up to 5000 ms. The null check also catches a disconnect that cleared the binder
        // after the variable opened.
        if( serviceReady.block( 5000 ) && service != null ) {
            return service;
        }
        context.unbindService( connection );
        connectionBound = false;
        throw new UnknownErrorException( "Timeout occurs when binding ema service on device admin target user" );
    }

    public synchronized IEMAService getService() {
        if( service == null ) {
            service = bindAdminService();
        }
        return service;
    }
}
