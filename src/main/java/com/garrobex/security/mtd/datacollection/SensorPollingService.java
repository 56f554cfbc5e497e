package com.garrobex.security.mtd.datacollection;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.solmetro.gd.diagnostics.DebugLog;
import com.solmetro.gd.logging.TraceLog;

/**
 * Base service that owns a background <code>HandlerThread</code> and dispatches sensor polling
 * intents to the matching <code>Sensor</code>.
 */
public abstract class SensorPollingService extends CollectorService {
    /**
     * Null until startBackgroundThread runs, and pollSensor does nothing while it is null.
     */
    private Handler handler;

    /**
     * Starts a new background thread with the name <code>"MTDBackgroundService.bg"</code>
     * and creates a new <code>Handler</code> associated with this <code>Thread</code>.
     */
    protected void startBackgroundThread() {
        Throwable tr = new Throwable();
        DebugLog.logDebug("DCSH", "", tr);

        HandlerThread handlerThread = new HandlerThread("MTDBackgroundService.bg");
        // The thread has to be started before getLooper, which waits for the looper to exist and
        // returns null for a thread that was never started.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Flushes the specified <code>Sensor</code> once the background handler has been started.
     *
     * @param sensor the sensor to poll
     */
    protected void pollSensor(Sensor sensor) {
        TraceLog.trace("DCSH", "");
        if(handler != null) {
            TraceLog.trace("DCSH", "");
            // The handler is only checked, not posted to, so flush runs on the caller's thread.
            sensor.flush();
        }
    }

    /**
     * Override this method in subclasses of <code>SensorPollingService</code> to customize
     * what happens when this service receives an intent.
     *
     * @param intent The received Intent.
     */
    protected void handleIntent(Intent intent) {
        if(intent != null && intent.getAction() != null) {
            // TODO: magic strings for intents.
            String intentAction = intent.getAction();
            Throwable tr = new Throwable();
            DebugLog.logDebug("DCSH", "" + intentAction, tr);
            if("MTDBackgroundService.intent.action.SENSOR_POLLING".equals(intentAction)) {
                // A missing SENSOR_ID extra gives 0, and no SensorId constant uses 0.
                int sensorId = intent.getIntExtra("SENSOR_ID", 0);
                Sensor sensor = SensorManager.getActiveSensor(sensorId);
                if(sensor != null) {
                    pollSensor(sensor);
                }
            }
        }
    }

    /**
     * Handles a start request by polling the sensor named in a sensor polling intent.
     *
     * @param intent  The Intent supplied with the start request; may be null.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     */
    protected void onStartCommand2(Intent intent, int flags, int startId) {
        // Same dispatch as handleIntent. A null intent or a null action is ignored.
        if(intent != null && intent.getAction() != null) {
            // TODO: magic strings for intents.
            String intentAction = intent.getAction();
            Throwable tr = new Throwable();
            DebugLog.logDebug("DCSH",  " " + intentAction, tr);
            if("MTDBackgroundService.intent.action.SENSOR_POLLING".equals(intentAction)) {
                int sensorId = intent.getIntExtra("SENSOR_ID", 0);
                Sensor sensor = SensorManager.getActiveSensor(sensorId);
                if(sensor != null) {
                    this.pollSensor(sensor);
                }
            }
        }
    }
}
