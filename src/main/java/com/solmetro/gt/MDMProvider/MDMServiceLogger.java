/*
 * Service connection that only logs connect and disconnect events and holds no state; the provider
 * control passes it when binding its own service.
 */
package com.solmetro.gt.MDMProvider;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solmetro.gt.ndkproxy.util.GTLog;

final class MDMServiceLogger implements ServiceConnection
{
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        GTLog.DBGPRINTF(16, "MDMProviderControl" + " ServiceConnection::onServiceConnected "+ className + "\n");
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        GTLog.DBGPRINTF(16, "MDMProviderControl" + " ServiceConnection::onServiceDisconnected " + className + "\n");
    }
}
