package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Watches the data saver (background data restriction) setting and calls back on each change.
 * One callback at a time: registering again replaces the previous one.
 */
public class DataSaverMonitor extends BroadcastReceiver {

    private final Context context;

    private DeviceInfo.Callback callback;

    public DataSaverMonitor(Context context) {
        this.context = context;
    }

    public synchronized void register(DeviceInfo.Callback callback) {
        unregister();
        this.callback = callback;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
    }

    public synchronized void unregister() {
        if (callback != null) {
            context.unregisterReceiver(this);
            callback = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DeviceInfo.Callback current = callback;
        if (current != null) {
            current.invoke();
        }
    }
}
