/*
 * Turns the MTD policy into a set of scheduled sensors and runs them. applyPolicy stops any
 * running collection, then registers and schedules each sensor its policy switches call for and
 * drops the rest. It then queues a SensorStartTask to bind the background service when collection
 * is not running. registeredSensors and activeSensors are static maps keyed by sensor id and
 * shared by all callers. startPolling and refreshPolling each hand a copy of the active map to a
 * SensorDispatcher on the thread pool, while the static running flag gates refreshPolling and
 * stop.
 */
package com.garrobex.security.mtd.datacollection;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;

import com.garrobex.security.mtd.MTDBackgroundService;
import com.garrobex.security.mtd.ndkproxy.MTDCommonLibraryImpl;
import com.garrobex.security.mtd.policy.MTDPolicy;
import com.solmetro.gd.logging.TraceLog;
import com.solmetro.gd.diagnostics.DebugLog;

import java.util.HashMap;
import java.util.Map;

public final class SensorManager {
    private static final String TAG = "DCSM";
    private static SensorManager instance;
    MTDBackgroundService backgroundService;
    private ServiceConnection serviceConnection;
    /**
     * Because this is static, every reference to running, including one through an instance, reads
     * this one flag. startPolling and refreshPolling set it once a dispatcher is queued, and stop
     * clears it.
     */
    private static boolean running;
    /**
     * Holds every sensor ever registered, keyed by id; registering an id again replaces the entry.
     */
    private static HashMap<Integer, Sensor> registeredSensors = new HashMap<>();
    /**
     * Holds the sensors to dispatch, a subset of registeredSensors. scheduleSensor fills it and
     * stopSensor trims it, but stop leaves it as it is.
     */
    private static HashMap<Integer, Sensor> activeSensors = new HashMap<>();

    private SensorManager() {
    }

    /**
     * Ids that were not registered first are ignored, which is why applyPolicy registers each
     * sensor before scheduling it. The delay and interval are applied before the sensor is added
     * to the active map.
     */
    public static void scheduleSensor(SensorId sensorId, float delay, float pollingInterval) {
        Sensor sensor = registeredSensors.get(sensorId.getId());

        if (sensor != null) {
            sensor.setInitialDelay(delay);
            sensor.onRateChanged(pollingInterval);
            activeSensors.put(Integer.valueOf(sensor.getSensorId()), sensor);
            Throwable e = new Throwable();
            DebugLog.logDebug(TAG, " " + sensorId.name(), e);
        }
    }

    /**
     * Only removes the sensor from the active map, so later dispatches leave it out; the sensor's
     * own stop is not called here. Stopping an id that is not active does nothing.
     */
    public static void stopSensor(SensorId sensorId) {
        Sensor sensor = activeSensors.get(sensorId.getId());

        if (sensor != null) {
            activeSensors.remove(sensor.getSensorId());
            Throwable e = new Throwable();
            DebugLog.logDebug(TAG, " " + sensorId.name(), e);
        }
    }

    /**
     * The active map is cloned so that later schedule or stop calls do not change the set this
     * dispatcher works on. running is set only if queuing the task did not throw; on failure it
     * keeps its old value and nothing is polled.
     */
    static void startPolling(SensorManager manager) {
        DebugLog.logDebug(TAG, "", new Throwable());
        try {
            new SensorDispatcher((HashMap<Integer, Sensor>)activeSensors.clone(), true, manager.backgroundService).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
            running = true;
        } catch (Exception e) {
            //  Sensors will not be polled.
        }
    }

    public static SensorManager getInstance() {
        if (instance == null) {
            instance = new SensorManager();
        }

        return instance;
    }

    public static boolean isRunning() {
        Throwable e = new Throwable();
        DebugLog.logDebug(TAG, (running ? "true" : "false"), e);
        return running;
    }

    public static void registerSensor(SensorBase sensor) {
        Throwable e = new Throwable();
        DebugLog.logDebug(TAG, " " + SensorId.fromId(sensor.getSensorId()).name(), e);
        registeredSensors.put(sensor.getSensorId(), sensor);
    }

    public static void applyPolicy(Context context) {
        DebugLog.logDebug(TAG, "", new Throwable());

        MTDCommonLibraryImpl commonLib = MTDCommonLibraryImpl.getInstance();
        MTDPolicy policy = commonLib.commonLibGetMTDPolicy(true);

        if (commonLib.commonLibIsMTDEnabled() && !commonLib.commonLibIsContainerLocked()) {
            // Stopping first lets the start at the end rebind with the new timings. stop clears
            // running even when unbinding fails.
            if (SensorManager.isRunning()) {
                SensorManager.getInstance().stop(context);
            }

            // Each block below registers and schedules its sensor when any of its policy switches
            // is on, and otherwise drops it from the active map. A feature switch can require a
            // sensor even when general data collection is off.
            if (policy.isApkSideloadEnabled() || policy.isSafeWiFiEnabled() || (policy.isDataCollectionEnabled() && policy.isDataCollectionAnalyticsIdentitySensorEnabled())) {
                //  analytics identity
                SensorManager sensorManager = SensorManager.getInstance();

                // Only this block and the dynamics integrity block catch exceptions. An exception
                // in any other block leaves applyPolicy, skipping the blocks after it and the
                // start at the end.
                try {
                    AnalyticsIdentitySensor s = AnalyticsIdentitySensor.getInstance();
                    sensorManager.registerSensor(s);
                    sensorManager.scheduleSensor(SensorId.ANALYTICS_IDENTITY, policy.getDataCollectionAnalyticsIdentitySensorPollStart(), policy.getDataCollectionAnalyticsIdentitySensorPollInterval());
                } catch (Exception e) {
                    DebugLog.logException(TAG, "", e);
                }
            } else {
                SensorManager.getInstance().stopSensor(SensorId.ANALYTICS_IDENTITY);
            }

            //  apps
            if (policy.isApkSideloadEnabled() || policy.isApkScanningEnabled() || (policy.isDataCollectionEnabled() && policy.isDataCollectionAppsSensorEnabled())) {
                SensorManager sensorManager = SensorManager.getInstance();
                ApplicationsSensor s = ApplicationsSensor.getInstance();
                sensorManager.registerSensor(s);
                sensorManager.scheduleSensor(SensorId.APPLICATIONS_SENSOR, policy.getDataCollectionAppsSensorPollStart(), policy.getDataCollectionAppsSensorPollInterval());
            } else {
                SensorManager.getInstance().stopSensor(SensorId.APPLICATIONS_SENSOR);
            }

            // battery
            if (policy.isDataCollectionEnabled() && policy.isDataCollectionBatterySensorEnabled()) {
                SensorManager sensorManager = SensorManager.getInstance();
                BatterySensor s = BatterySensor.getInstance();
                sensorManager.registerSensor(s);
                sensorManager.scheduleSensor(SensorId.BATTERY_SENSOR, policy.getDataCollectionBatterySensorPollStart(), policy.getDataCollectionBatterySensorPollInterval());
            } else {
                SensorManager.getInstance().stopSensor(SensorId.BATTERY_SENSOR);
            }

            //  threads
            if (policy.isDataCollectionEnabled() && policy.isDataCollectionThreadsSensorEnabled()) {
                SensorManager sensorManager = SensorManager.getInstance();
                ThreadsCollector s = ThreadsCollector.getInstance();
                sensorManager.registerSensor(s);
                sensorManager.scheduleSensor(SensorId.THREADS_SENSOR, policy.getDataCollectionThreadsSensorPollStart(), policy.getDataCollectionThreadsSensorPollInterval());
            } else {
                SensorManager.getInstance().stopSensor(SensorId.THREADS_SENSOR);
            }

            //  filesystem, proc, logs
            if (policy.isDataCollectionEnabled() && policy.isDataCollectionFilesSensorEnabled()) {
                SensorManager sensorManager = SensorManager.getInstance();
                FileIntegritySensor s = FileIntegritySensor.getInstance();
                sensorManager.registerSensor(s);
                sensorManager.registerSensor(ProcMountsSensor.getInstance());
                sensorManager.registerSensor(LogsCollector.getInstance());
                // The three sensors share the files sensor's start delay and interval, so they are
                // always scheduled and stopped together.
                sensorManager.scheduleSensor(SensorId.FILES_SENSOR, policy.getDataCollectionFilesSensorPollStart(), policy.getDataCollectionFilesSensorPollInterval());
                sensorManager.scheduleSensor(SensorId.PROC_DATA_SENSOR, policy.getDataCollectionFilesSensorPollStart(), policy.getDataCollectionFilesSensorPollInterval());
                sensorManager.scheduleSensor(SensorId.LOGS_SENSOR, policy.getDataCollectionFilesSensorPollStart(), policy.getDataCollectionFilesSensorPollInterval());
            } else {
                SensorManager.getInstance().stopSensor(SensorId.FILES_SENSOR);
                SensorManager.getInstance().stopSensor(SensorId.PROC_DATA_SENSOR);
                SensorManager.getInstance().stopSensor(SensorId.LOGS_SENSOR);
            }

            //  system properties
            if (policy.isDataCollectionEnabled() && policy.isDataCollectionPropertiesSensorEnabled()) {
                SensorManager sensorManager = SensorManager.getInstance();
                SystemPropertiesSensor s = SystemPropertiesSensor.getInstance();
                sensorManager.registerSensor(s);
                sensorManager.scheduleSensor(SensorId.SYSTEM_PROPERTIES_SENSOR, policy.getDataCollectionPropertiesSensorPollStart(), policy.getDataCollectionPropertiesSensorPollInterval());
            } else {
                SensorManager.getInstance().stopSensor(SensorId.SYSTEM_PROPERTIES_SENSOR);
            }

            //  system libraries
            if (policy.isDataCollectionEnabled() && policy.isDataCollectionLibrariesSensorEnabled()) {
                SensorManager sensorManager = SensorManager.getInstance();
                LibrariesSensor s = LibrariesSensor.getInstance();
                sensorManager.registerSensor(s);
                sensorManager.scheduleSensor(SensorId.LIBRARIES_SENSOR, policy.getDataCollectionLibrariesSensorPollStart(), policy.getDataCollectionLibrariesSensorPollInterval());
            } else {
                SensorManager.getInstance().stopSensor(SensorId.LIBRARIES_SENSOR);
            }

            //  network state
            if (policy.isMiTMDetectionEnabled() || policy.isSafeWiFiEnabled() || (policy.isDataCollectionEnabled() && policy.isDataCollectionNetworkingSensorEnabled()) ||
                    policy.isApkScanningEnabled()) {
                SensorManager sensorManager = SensorManager.getInstance();
                NetworkStateCollector s = NetworkStateCollector.getInstance();
                sensorManager.registerSensor(s);
                sensorManager.scheduleSensor(SensorId.NETWORKING_SENSOR, policy.getDataCollectionNetworkingSensorPollStart(), policy.getDataCollectionNetworkingSensorPollInterval());
            } else {
                SensorManager.getInstance().stopSensor(SensorId.NETWORKING_SENSOR);
            }

            //  device attestation
            if (policy.isMiTMDetectionEnabled() || (policy.isDataCollectionEnabled() && policy.isDataCollectionCertificateSensorEnabled())) {
                SensorManager sensorManager = SensorManager.getInstance();
                CaCertificatesCollector s = CaCertificatesCollector.getInstance();
                sensorManager.registerSensor(s);
                sensorManager.scheduleSensor(SensorId.CA_CERTIFICATES_SENSOR, policy.getDataCollectionCertificateSensorPollStart(), policy.getDataCollectionCertificateSensorPollInterval());
            } else {
                SensorManager.getInstance().stopSensor(SensorId.CA_CERTIFICATES_SENSOR);
            }

            // dynamics integrity
            if (policy.isDataCollectionEnabled() && policy.isDataCollectionDeviceSecuritySensorEnabled()) {
                try {
                    SensorManager sensorManager = SensorManager.getInstance();
                    DynamicsIntegritySensor s = DynamicsIntegritySensor.getInstance();
                    sensorManager.registerSensor(s);
                    sensorManager.scheduleSensor(SensorId.DYNAMICS_INTEGRITY_SENSOR, policy.getDataCollectionDeviceSecuritySensorPollStart(), policy.getDataCollectionDeviceSecuritySensorPollInterval());
                } catch (Exception e) {
                    DebugLog.logException(TAG, "", e);
                }
            } else {
                SensorManager.getInstance().stopSensor(SensorId.DYNAMICS_INTEGRITY_SENSOR);
            }

            // Both checks read the same static flag. After the stop above the flag is false, so a
            // new SensorStartTask binds the service again. If queuing the task throws, collection
            // stays off until the next applyPolicy.
            if (!SensorManager.isRunning() && !SensorManager.getInstance().running) {
                try {
                    DebugLog.logDebug(TAG, "", new Throwable());

                    new SensorStartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    //  SensorManager will not be started.
                }
            }
        } else {
            // MTD disabled or container locked: skip sensor registration and stop collection.
            if (SensorManager.isRunning()) {
                SensorManager.getInstance().stop(context);
            }
        }
    }

    /**
     * Returns null for an id that is not active.
     */
    static Sensor getActiveSensor(int sensorId) {
        return activeSensors.get(sensorId);
    }

    /**
     * Does nothing unless running. Sensors are stopped and running is cleared even when unbinding
     * throws.
     */
    public final void stop(Context context) {
        if (running) {
            TraceLog.log(TAG, "");

            try {
                context.unbindService(serviceConnection);
                MTDBackgroundService.stopServiceIfUnneeded(context);
            } catch (Exception e) {
                //  SensorManager could not be stopped.
            }
            // The sensors below are stopped whatever the unbind did, so the next start may run.
            running = false;

            // Each sensor is stopped in its own try, so one failure does not keep the rest
            // running. activeSensors is not cleared, so a later startPolling dispatches the same
            // set unless applyPolicy changes it.
            for (Map.Entry<Integer, Sensor> entry : activeSensors.entrySet()) {
                try {
                    Sensor sensor = entry.getValue();
                    Throwable e = new Throwable();
                    DebugLog.logDebug(TAG, " " + SensorId.fromId(sensor.getSensorId()).name(), e);
                    sensor.stop(context);
                } catch (Exception e) {
                    //  Sensor could not be stopped.
                    DebugLog.logException(TAG, "", e);
                }
            }
        }
    }

    /**
     * Binds through the application context so the binding does not depend on the caller's
     * lifetime. createServiceConnection must run first, as SensorStartTask does, because
     * serviceConnection is passed as it is.
     */
    final void bindBackgroundService(Context context) {
        Context applicationContext = context.getApplicationContext();
        Intent bindIntent = MTDBackgroundService.serviceIntent(context);
        applicationContext.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Replaces any earlier connection, and stop unbinds whichever one is held at that time.
     */
    final void createServiceConnection() {
        serviceConnection = new SensorServiceConnection(this);
    }

    /**
     * Does nothing unless running. Each call queues a new dispatcher with a fresh copy of the
     * active map, passing false where startPolling passes true.
     */
    public final void refreshPolling() {
        if (running) {
            try {
                DebugLog.logDebug(TAG, "", new Throwable());
                new SensorDispatcher((HashMap<Integer, Sensor>)activeSensors.clone(), false, this.backgroundService).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                running = true;
            } catch (Exception e) {
                //  Sensors will not be collecting on the current poll.
            }
        }
    }
}
