/*
 * Contract each data-collection sensor implements: id, priority, start/stop with a Context,
 * refresh, report, rate callbacks, initial delay and flush.
 */
package com.garrobex.security.mtd.datacollection;

import android.content.Context;

interface Sensor {
    int getSensorId();
    float getPriority();
    void refresh();
    void report();
    void onRateUpdated(float rate);
    void start(Context context);
    void stop(Context context);
    void onRateChanged(float rate);
    void setInitialDelay(float delaySeconds);
    void flush();
}
