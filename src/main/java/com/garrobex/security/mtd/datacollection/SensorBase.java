/*
 * Shared base for the data collection sensors: holds the enabled flag and the collection and
 * last-sent times that subclasses read in refresh and report, and gives no-op defaults for the
 * rate, delay and flush callbacks.
 */
package com.garrobex.security.mtd.datacollection;

import android.content.Context;

import com.garrobex.security.mtd.ndkproxy.MTDCommonLibraryImpl;
import com.solmetro.gd.logging.TraceLog;

abstract class SensorBase implements Sensor {
    boolean enabled = false;
    long lastSentTime;
    long collectionTime;
    /**
     * One common library instance shared by every sensor; all reports pass through its
     * commonLibInjectData.
     */
    static MTDCommonLibraryImpl commonLib = MTDCommonLibraryImpl.getInstance();
    int sensorType;

    SensorBase() {
    }

    @Override
    public int getSensorId() {
        return this.sensorType;
    }

    @Override
    public void start(Context context) {
        TraceLog.log("DCBAS", "");
        this.enabled = true;
        this.collectionTime = System.currentTimeMillis();
        // -1 marks that nothing has been sent since start.
        this.lastSentTime = -1L;
    }

    @Override
    public void stop(Context context) {
        TraceLog.log("DCBAS", "");
        if(this.enabled) {
            this.enabled = false;
        }

    }

    @Override
    public void onRateUpdated(float rate) {
    }

    @Override
    public void setInitialDelay(float delaySeconds) {
    }

    @Override
    public float getPriority() {
        return 0.0F;
    }

    @Override
    public void refresh() {
        this.collectionTime = System.currentTimeMillis();
    }

    @Override
    public void flush() {
    }

    @Override
    public void onRateChanged(float rate) {
    }
}
