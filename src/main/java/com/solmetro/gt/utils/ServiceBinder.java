/*
 * Binds the application context to the service named by a held Intent and blocks the caller until
 * the connection callback arrives. An ICC manager state listener is registered for the lifetime of
 * the binding. The binding is dropped, and the listener removed, when the manager reports state 0,
 * when the GDIccService component disconnects, or when bindService fails.
 */
package com.solmetro.gt.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.icc.ICCControllerFactory;
import com.solmetro.gt.icc.IccCommand;
import com.solmetro.gt.icc.IccCommandManager;
import com.solmetro.gt.icc.IccManagerState;
import com.solmetro.gt.icc.IccManagerStateListener;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class ServiceBinder {
    private static final String TAG = ServiceBinder.class.getSimpleName();

    /**
     * Set once by onServiceConnected and never cleared here. It is read in the wait loop while
     * holding connectionMonitor.
     */
    private final AtomicBoolean isServiceConnected = new AtomicBoolean(false);
    private final Object connectionMonitor = new Object();

    private final Intent intent;

    /**
     * On state 0 it unbinds and then removes itself, so later state updates do not trigger a
     * second unbind.
     */
    private final IccManagerStateListener iccManagerStateListener = new IccManagerStateListener() {
        @Override
        public void onStateUpdate(final IccManagerState state) {
            GTLog.DBGPRINTF(14, TAG, "onStateUpdate " + state);
            if (state.getState() == 0) {
                GTLog.DBGPRINTF(14, TAG, "unbindService");
                GTBaseContext.getInstance().getApplicationContext().unbindService(serviceConnection);
                ICCControllerFactory.getICCController(null).removeIccManagerStateListener(iccManagerStateListener);
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            GTLog.DBGPRINTF(16, TAG, "onServiceConnected " + name);
            // Setting the flag and calling notifyAll under the same monitor that the wait loop
            // holds means a waiter cannot check the flag and then sleep past this notify.
            synchronized (connectionMonitor) {
                isServiceConnected.set(true);
                connectionMonitor.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            GTLog.DBGPRINTF(13, TAG, "onServiceDisconnected " + name + "\n");
            handleServiceDisconnected(name);
        }
    };

    public ServiceBinder(final Intent intent) {
        // Copies the Intent, so later changes to the caller's Intent do not alter the bind target.
        this.intent = new Intent(intent);
    }

    private void handleServiceDisconnected(final ComponentName name) {
        // Only a disconnect of the GDIccService component triggers cleanup; any other component
        // name, or null, is ignored.
        if (name != null && name.getClassName().equals("com.solmetro.gd.service.GDIccService")) {
            GTLog.DBGPRINTF(14, TAG, "onServiceDisconnected unbind IccService\n");
            try {
                GTBaseContext.getInstance().getApplicationContext().unbindService(serviceConnection);
            } catch(IllegalArgumentException ex) {
                GTLog.DBGPRINTF(13, TAG, "onServiceDisconnected IccService already unbound\n");
            }
            ICCControllerFactory.getICCController(null).removeIccManagerStateListener(iccManagerStateListener);
        }
    }

    private void waitForServiceConnection() {
        GTLog.DBGPRINTF(14, TAG, "waitForServiceConnection() IN\n");
        synchronized (connectionMonitor) {
            while (!isServiceConnected.get()) {
                try {
                    GTLog.DBGPRINTF(14, TAG, "waitForServiceConnection()\n");
                    connectionMonitor.wait();
                } catch (final InterruptedException e) {
                    GTLog.DBGPRINTF(14, TAG, "waitForServiceConnection() " + e);
                }
            }
        }
        GTLog.DBGPRINTF(14, TAG, "waitForServiceConnection() OUT\n");
    }

    public void bind(final IccCommand initialCommand) {
        GTLog.DBGPRINTF(14, TAG, "bind(): IN\n");
        ICCControllerFactory.getICCController(null).addIccManagerStateListener(iccManagerStateListener);
        final boolean hasBoundSuccessfully = GTBaseContext.getInstance().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The initial command is cached whether or not binding succeeded.
        IccCommandManager.getInstance().cacheIntraCommandSent(initialCommand);
        if (hasBoundSuccessfully) {
            waitForServiceConnection();
        } else {
            GTLog.DBGPRINTF(12, TAG, "bind() failure\n");
            try {
                // Cleanup on failure mirrors the disconnect path, so the listener registered above
                // does not stay attached.
                GTBaseContext.getInstance().getApplicationContext().unbindService(serviceConnection);
            } catch(IllegalArgumentException ex) {
                GTLog.DBGPRINTF(13, TAG, "bind() service not registered\n");
            }
            ICCControllerFactory.getICCController(null).removeIccManagerStateListener(iccManagerStateListener);
        }
        GTLog.DBGPRINTF(14, TAG, "bind(): OUT\n");
    }
}
