/*
 * Links the bound background service to a SensorManager: connecting stores the service on the
 * registry and starts polling, and disconnecting clears the reference.
 */
package com.garrobex.security.mtd.datacollection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garrobex.security.mtd.MTDBackgroundService;
import com.solmetro.gd.logging.TraceLog;

/* package */ final class SensorServiceConnection implements ServiceConnection {
    final SensorManager registry;

    SensorServiceConnection(SensorManager registry) {
        this.registry = registry;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        TraceLog.log("DCSM", "");
        // The binder is cast to MTDBackgroundService.LocalBinder, so this connection works only
        // with a binder returned by that service's onBind.
        registry.backgroundService = ((MTDBackgroundService.LocalBinder) binder).getService();
        // The service reference is stored first so polling started here can already reach it.
        SensorManager.startPolling(registry);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        registry.backgroundService = null;
        TraceLog.log("DCSM", "");
    }
}
