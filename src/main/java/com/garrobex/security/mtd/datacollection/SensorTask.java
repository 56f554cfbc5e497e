package com.garrobex.security.mtd.datacollection;

import android.os.AsyncTask;

import com.solmetro.gd.logging.TraceLog;

/**
 * SensorTask is the class to refresh the data of a sensor and report about it in a background thread.
 */
class SensorTask extends AsyncTask
{
    private Sensor sensor;

    /**
     * A null sensor makes the task a no-op.
     */
    SensorTask(Sensor sensor)
    {
        this.sensor = sensor;
    }

    /**
     * Collect the sensor data (refresh) and report it (report) in a background thread.
     * This is a generic call for the other threads we spawn.
     * @param params
     * @return
     */
    @Override
    protected final Object doInBackground(Object...params)
    {
        TraceLog.log("DCPSW", "");

        if (sensor != null)
        {
            // refresh runs before report, so report sends the state that refresh just filled.
            sensor.refresh();
            sensor.report();
        }

        TraceLog.log("DCPSW", "");
        return null;
    }

    /**
     * Called when the task is cancelled.
     */
    @Override
    protected final void onCancelled()
    {
        TraceLog.log("DCPSW", "");
    }

    @Override
    protected final void onPostExecute(Object result)
    {
    }
}
