package com.garrobex.security.mtd.datacollection;

import android.content.Context;

import com.solmetro.gd.support.MessageLog;

/**
 * Adds only a log line to the timed sensor's start.
 */
abstract class PollingSensorBase extends TimedSensor {
    private static final String TAG = "DCBF";

    @Override
    public void start(Context context) {
        super.start(context);
        MessageLog.log(TAG, "");
    }
}
