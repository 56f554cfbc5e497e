/*
 * An abstract PeriodicSensor whose start runs the parent start first and then writes a trace
 * entry.
 */
package com.garrobex.security.mtd.datacollection;

import android.content.Context;

import com.solmetro.gd.logging.TraceLog;

abstract class PollingSensorBase extends PeriodicSensor {
    private static final String TAG = "DCBF";

    @Override
    public void start(Context context) {
        super.start(context);
        TraceLog.log(TAG, "");
    }
}
