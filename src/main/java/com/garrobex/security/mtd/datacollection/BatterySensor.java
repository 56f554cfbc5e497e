/*
 * Tracks battery level, charge state and drain rate from system broadcasts. start resets the
 * cached values and registers an inner receiver for battery-changed and power connect/disconnect
 * events. The receiver turns each broadcast into a level fraction and a state string, then calls
 * updateBattery. updateBattery stores these, computes the drain, and calls report when the state
 * changes or the level moves enough; it then records the values it sent. The sensor fields are
 * shared between the receiver and report.
 */
package com.garrobex.security.mtd.datacollection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.solmetro.gd.diagnostics.DebugLog;
import com.solmetro.gd.logging.TraceLog;

final class BatterySensor extends SensorBase {
    private static BatterySensor instance;
    /**
     * A single receiver instance, so stop can unregister the same object that start registered.
     */
    private BatterySensor.BatteryReceiver batteryReceiver = new BatterySensor.BatteryReceiver();
    /**
     * Level as a fraction from 0 to 1, computed as EXTRA_LEVEL divided by EXTRA_SCALE.
     */
    private float batteryLevel;
    private String batteryState;
    /**
     * Level lost per hour as a fraction; positive while discharging.
     */
    private float batteryDrain;
    /**
     * -1 means nothing has been sent since start. It makes the first reading always count as a
     * change.
     */
    private float lastBatteryLevel;
    private String lastBatteryState;

    private BatterySensor() {
        this.sensorType = SensorId.BATTERY_SENSOR.getId();
    }

    static BatterySensor getInstance() {
        if(instance == null) {
            instance = new BatterySensor();
        }
        return instance;
    }

    @Override
    public final void stop(Context context) {
        TraceLog.trace("DCBS", "");
        // Unregisters only while enabled is set, then lets SensorBase finish stopping.
        if(enabled) {
            context.unregisterReceiver(batteryReceiver);
        }
        super.stop(context);
    }

    @Override
    public final void start(Context context) {
        super.start(context);
        TraceLog.trace("DCBS", "");
        batteryLevel = 0;
        batteryDrain = 0;
        batteryState = "unknown";
        // With -1 here, the first reading differs by more than 1 from the last value, so both the
        // checks below and report send it.
        lastBatteryLevel = -1.0F;
        lastBatteryState = "unknown";
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state is delivered
        // right after registration.
        context.registerReceiver(batteryReceiver, batteryFilter);
    }

    @Override
    public final void report() {
        TraceLog.trace("DCBS", "");
        // Sends when the level differs from the last sent level by more than 0.005 (half a
        // percent). It also sends when the state changed and this collection time has not already
        // been sent. It runs inside updateBattery before the last values are updated, so the
        // comparison is new against previous.
        if((Math.abs(batteryLevel - lastBatteryLevel) > 0.005)
                || ((batteryState == null || !batteryState.equals(lastBatteryState)) && collectionTime != lastSentTime)) {
            commonLib.commonLibInjectData(collectionTime, "batteryLevel", batteryLevel);
            commonLib.commonLibInjectData(collectionTime, "batteryState", batteryState);
            commonLib.commonLibInjectData(collectionTime, "batteryDrain", batteryDrain);
        }
    }

    final class BatteryReceiver extends BroadcastReceiver {
        /**
         * Log tag taken from the class name, "BatteryReceiver".
         */
        private final String tag = BatteryReceiver.class.getSimpleName();

        private void updateBattery(long timestamp, String state, float level) {
            Throwable tr = new Throwable();
            DebugLog.logDebug(tag, "", tr);
            // Locks on the receiver object, so it serialises only the updates that go through this
            // receiver.
            synchronized (this) {
                collectionTime = timestamp;
                batteryLevel = level;
                batteryState = state;
                batteryDrain = 0;
                if(lastSentTime != -1L && collectionTime > lastSentTime) {
                    // Converts the level change since the last send into a rate per hour
                    // (3,600,000 ms). For example, 0.80 falling to 0.78 over 1,800,000 ms gives
                    // -0.02 × 3600000 / 1800000 = -0.04, so the stored drain is 0.04.
                    double rate = (batteryLevel - lastBatteryLevel) * 3600000.0 / (collectionTime - lastSentTime);
                    batteryDrain = -(float) rate;
                }
                // && binds tighter than ||. A report goes out on the first reading, on a state
                // change, or when a positive last level moved by more than 0.005; afterwards the
                // sent values become the new baseline.
                if(lastBatteryLevel == -1.0F || lastBatteryState != null
                        && !batteryState.equals(lastBatteryState) || lastBatteryLevel > 0 && Math.abs(batteryLevel - lastBatteryLevel) > 0.005) {
                    report();
                    lastBatteryLevel = batteryLevel;
                    lastBatteryState = batteryState;
                    lastSentTime = collectionTime;
                }
            }
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            Throwable tr = new Throwable();
            DebugLog.logDebug(tag, " " + intent.getAction(), tr);
            long timestamp = System.currentTimeMillis();
            if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Fraction of full charge, for example 45 / 100 = 0.45.
                float level = (float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 6);
                String state;
                // A level at or near 1.0 is reported as "full" whatever the status extra says.
                if(level > 0.9999) {
                    state = "full";
                } else if(status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                    state = "discharging";
                } else if(status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    state = "charging";
                } else if(status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                    state = "not charging";
                } else {
                    state = "unknown";
                }
                updateBattery(timestamp, state, level);
            } else if(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()) || Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
                // Registering a null receiver for the sticky battery broadcast returns the latest
                // battery intent without subscribing.
                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                float level = (float) batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Only DISCHARGING, or a status absent from the intent (default -1), counts as
                // unplugged here.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_UNKNOWN
                        || status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                updateBattery(timestamp, isCharging ? "plugged" : "unplugged", level);
            }
        }
    }
}
