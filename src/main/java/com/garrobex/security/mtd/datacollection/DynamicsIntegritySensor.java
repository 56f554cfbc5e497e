/*
 * Reports the outcome of native secure file and database storage self-tests as sensor data. A
 * lazily created singleton wraps a DynamicsIntegrityImpl, which start initialises and stop
 * finishes. refresh runs both tests and stores the booleans, and report later injects them as
 * "PASS" or "FAIL" stamped with the refresh time. Both steps do something only while enabled is
 * true.
 */
package com.garrobex.security.mtd.datacollection;

import android.content.Context;

import com.garrobex.security.mtd.datacollection.ndkproxy.DynamicsIntegrityImpl;
import com.solmetro.gd.diagnostics.DebugLog;
import com.solmetro.gd.logging.TraceLog;

public class DynamicsIntegritySensor extends SensorBase {
    static DynamicsIntegritySensor instance;
    private DynamicsIntegrityImpl impl = null;
    /**
     * Both results start false, so a report before any successful refresh sends "FAIL" for each.
     */
    private boolean fileSelfTestPassed = false;
    private boolean dbSelfTestPassed = false;

    private DynamicsIntegritySensor() {
        this.sensorType = SensorId.DYNAMICS_INTEGRITY_SENSOR.getId();
        impl = new DynamicsIntegrityImpl();
    }

    public final static DynamicsIntegritySensor getInstance() {
        if (instance == null){
            instance = new DynamicsIntegritySensor();
        }
       return instance;
    }

    @Override
    public final void onRateChanged(float rate)
    {
    }

    @Override
    public final void start(Context context) {
        super.start(context);
        TraceLog.log("DCDI", "");
        impl.init();
    }

    @Override
    public final void stop(Context context)
    {
        TraceLog.log("DCDI", "");
        // finish is called only while enabled, pairing it with the enabled state reached after
        // start.
        if (this.enabled){
            impl.finish();
        }
        super.stop(context);
    }

    private native void finishNative();

    @Override
    public final void flush(){}

    /**
     * Always 0, with no rate handling, since onRateChanged and onRateUpdated ignore their input.
     */
    @Override
    public final float getPriority() { return 0.0f; }

    @Override
    public final int getSensorId(){ return this.sensorType;}

    @Override
    public final void onRateUpdated(float rate){}

    private native void ndkInit();

    @Override
    public final void refresh(){
        // The timestamp is updated even when disabled, though only enabled runs change the stored
        // results.
        this.collectionTime = System.currentTimeMillis();

        if (enabled) {
            // The two results are written under the same lock that report reads them with, so a
            // report never pairs a new file result with an old database result.
            synchronized (this) {
                fileSelfTestPassed = impl.runSecureFileStoageSelfTest();
                dbSelfTestPassed = impl.runSecureDBStorageSelfTest();
            }
        }

        DebugLog.logDebug("DCDI",  fileSelfTestPassed + ":" + dbSelfTestPassed, new Throwable());

    }

    @Override
    public final void report(){
        TraceLog.log("DCDI", "");
        if(enabled) {
            synchronized (this) {
                commonLib.commonLibInjectData(collectionTime, "secureFileStorageSelfTest", fileSelfTestPassed ? "PASS" : "FAIL");
                commonLib.commonLibInjectData(collectionTime, "secureDBStorageSelfTest", dbSelfTestPassed ? "PASS" : "FAIL");
            }
        }
    }

    public static native String getSecureFileStatus();
    public static native String getSecureDBStatus();
}
