/*
 * Wraps WifiManager calls and turns enabling or disabling Wi-Fi into a blocking operation.
 * enableWifi and disableWifi register a WifiStateReceiver on its own handler thread, request the
 * change, then wait on the WifiController.class monitor until the receiver sees the wanted state
 * or 120 seconds pass. Receiver and waiter share the finished flag under that monitor, so the
 * receiver is unregistered exactly once. One Wi-Fi lock per instance is created lazily and
 * acquired or released under the instance monitor.
 */
package wifi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.ReportLogger;

public class WifiController {

    private static final ReportLogger LOG = ReportLogger.getInstance();
    private final Context context;
    private final WifiManager wifiManager;
    /**
     * Created on the first acquireWifiLock and reused afterwards; null until then.
     */
    private WifiManager.WifiLock wifiLock = null;

    public WifiController(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * One receiver per enable or disable call; it is registered once and its handler thread is
     * quit by waitForWifiStateChange.
     */
    private static class WifiStateReceiver extends EmaBroadcastReceiver {
        private final Context context;
        private final boolean enable;
        /**
         * Broadcasts are delivered on this thread rather than the main looper, so they still
         * arrive while the calling thread is blocked waiting.
         */
        private final HandlerThread handlerThread = new HandlerThread("WifiStateReceiver");
        // Guarded by the WifiController.class monitor.
        private boolean finished = false;

        WifiStateReceiver(Context context, boolean enable) {
            this.context = context;
            this.enable = enable;
        }

        public void registerReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            handlerThread.start();
            context.registerReceiver(this, filter, null, new Handler(handlerThread.getLooper()));
            LOG.log(ReportLogger.INFO, WifiStateReceiver.class, "Registered receiver for wifi state change. Awaiting for wifi to be " + (enable ? "enabled" : "disabled"));
        }

        @Override
        protected boolean matchesAction(Intent intent) {
            return WifiManager.WIFI_STATE_CHANGED_ACTION.equalsIgnoreCase(intent.getAction());
        }

        @Override
        public void onEventReceived(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing extra reads as 0 from Bundle.getInt, which is not WIFI_STATE_ENABLED.
                final int state = extras.getInt(WifiManager.EXTRA_WIFI_STATE);
                // && binds tighter than ||: enabling waits for ENABLED, while disabling accepts
                // any other state, including disabling or unknown.
                if (enable && state == WifiManager.WIFI_STATE_ENABLED || !enable && state != WifiManager.WIFI_STATE_ENABLED) {
                    LOG.log(ReportLogger.INFO, WifiStateReceiver.class, "Wifi is " + (enable ? "enabled" : "disabled") + ", continuing...");
                    // Unregistering before notifying means later broadcasts cannot notify again.
                    // Wake up the thread blocked in waitForWifiStateChange()
                    synchronized (WifiController.class) {
                        if (!finished) {
                            finished = true;
                            this.context.unregisterReceiver(this);
                            WifiController.class.notifyAll();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns once the receiver has seen the state, on the 120 s timeout or on interrupt. An
     * interrupt is re-flagged on the thread.
     */
    private static void waitForWifiStateChange(WifiStateReceiver receiver) {
        synchronized (WifiController.class) {
            try {
                // The remaining time is recomputed from a fixed deadline, so spurious wake-ups or
                // unrelated notifyAll calls on the shared monitor do not stretch the total wait
                // past 120 s.
                final long deadline = SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(120);
                long remaining = TimeUnit.SECONDS.toMillis(120);
                // All waiters share the class monitor, so each rechecks its own receiver's flag
                // after waking.
                while (!receiver.finished && remaining > 0) {
                    WifiController.class.wait(remaining);
                    remaining = deadline - SystemClock.elapsedRealtime();
                }
                LOG.log(ReportLogger.INFO, WifiController.class, "Waiting for wifi state changed...");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // On timeout or interrupt the waiter unregisters the receiver and sets finished under
            // the same monitor, so a late broadcast cannot unregister it again.
            if (!receiver.finished) {
                receiver.finished = true;
                receiver.context.unregisterReceiver(receiver);
            }
        }
        // Quit outside the monitor, once the receiver is unregistered and no broadcast can reach
        // it.
        receiver.handlerThread.quit();
    }

    public void disconnect() {
        wifiManager.disconnect();
    }

    public void reconnect() {
        wifiManager.disconnect();
        wifiManager.reconnect();
    }

    public int updateNetwork(WifiConfiguration wifiConfiguration) {
        return wifiManager.updateNetwork(wifiConfiguration);
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * Connected means the active connection has a network id; -1 is the id when none is joined.
     */
    public boolean isWifiConnected() {
        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // A null WifiInfo counts as not connected.
        return connectionInfo != null && connectionInfo.getNetworkId() != -1;
    }

    /**
     * Returns the state before the call: true means Wi-Fi was already on and nothing waited; false
     * means enabling was requested and waited for, whether or not it took effect within 120 s.
     */
    public boolean enableWifi() {
        final boolean wifiEnabled = wifiManager.isWifiEnabled();
        if (!wifiEnabled) {
            final WifiStateReceiver receiver = new WifiStateReceiver(context, true);
            // Registered before setWifiEnabled so the state broadcast cannot be missed between the
            // request and the wait.
            receiver.registerReceiver();

            wifiManager.setWifiEnabled(true);
            waitForWifiStateChange(receiver);
        }
        return wifiEnabled;
    }

    public void disableWifi() {
        final boolean wifiEnabled = wifiManager.isWifiEnabled();
        if (wifiEnabled) {
            final WifiStateReceiver receiver = new WifiStateReceiver(context, false);
            receiver.registerReceiver();

            wifiManager.setWifiEnabled(false);
            waitForWifiStateChange(receiver);
        }
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return wifiManager.getConfiguredNetworks();
    }

    public int addNetwork(WifiConfiguration config) {
        // -1 means the add failed; otherwise the new network is enabled without disabling the
        // others, as the second argument is false.
        int netID = wifiManager.addNetwork(config);
        if (netID != -1){
            wifiManager.enableNetwork(netID, false);
        }
        return netID;
    }

    public boolean removeNetwork(int netId) {
        return wifiManager.removeNetwork(netId);
    }

    public void releaseWifiLock() {
        synchronized (this) {
            // Releasing is skipped when no lock exists or it is not held, so extra calls have no
            // effect.
            if (this.wifiLock != null && this.wifiLock.isHeld()) {
                LOG.log(ReportLogger.INFO, WifiController.class, "Releasing Wi-Fi lock...");
                this.wifiLock.release();
            }
        }
    }

    public void acquireWifiLock() {
        synchronized (this) {
            if (this.wifiLock == null) {
                this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileFusionWifiLock");
            }
            // Checking isHeld keeps the lock from being acquired twice.
            if (!this.wifiLock.isHeld()) {
                LOG.log(ReportLogger.INFO, WifiController.class, "Acquiring Wi-Fi lock...");
                this.wifiLock.acquire();
            }
        }
    }
}
