/*
 * When asked to collect now, starts every sensor on a background thread, then launches their first
 * collections on the main thread. Periodic sensors are told to apply their initial delay only when
 * a background service was passed in. After start-up, the analytics identity sensor gets a one-off
 * refresh-and-report task, then the networking sensor does. Sensors with a nonzero priority are
 * then flushed, and when collectNow is set, the remaining zero-priority sensors each get a one-off
 * task.
 */
package com.garrobex.security.mtd.datacollection;

import android.content.Context;
import android.os.AsyncTask;

import com.garrobex.security.mtd.MTDBackgroundService;
import com.solmetro.gd.logging.TraceLog;
import com.solmetro.gd.diagnostics.DebugLog;
import com.solmetro.gt.context.GTBaseContext;

import java.util.HashMap;
import java.util.Map;

/**
 * SensorDispatcher handles initialization and periodic data collection of all the sensors.
 * Sensors are initialized on a background thread and afterwards their data collection
 * is either scheduled or started in separate tasks.
 * Log alerts denote which sensors are initialized, collected data immediately and/or called for data collection
 * and when they are getting collected.
 */
public final class SensorDispatcher extends AsyncTask
{
    /**
     * Keyed by sensor id, and only read in this class.
     */
    private HashMap<Integer, Sensor> sensors;
    private boolean collectNow;
    /**
     * True when a background service was given. It becomes the collect flag of
     * PeriodicSensor.start, which decides whether flush applies the initial delay.
     */
    private boolean serviceAvailable = false;

    SensorDispatcher(HashMap<Integer, Sensor> sensors, boolean collectNow, MTDBackgroundService backgroundService)
    {
        this.sensors = sensors;
        this.serviceAvailable = backgroundService != null;
        this.collectNow = collectNow;
    }

    /**
     * Start the sensor data collection here in background.
     * @param voids
     * @return Generic type - void
     */
    @Override
    protected final Object doInBackground(Object...voids)
    {
    	// With collectNow false, no sensor is started here, but onPostExecute still runs all its
    	// passes.
    	if (collectNow)
    	{
    		for (Map.Entry<Integer, Sensor> entry : sensors.entrySet())
    		{
    			// Each sensor has its own try block, so an exception during one sensor's start is
    			// logged and the remaining sensors still start.
    			try
    			{
			        Sensor sensor = entry.getValue();

			        DebugLog.logDebug("DCCDW", "", new Throwable());
			        String name = SensorId.fromId(sensor.getSensorId()).name();
			        DebugLog.logDebug("DCCDW", "init: " + name, new Throwable());
			        Context context = GTBaseContext.getInstance().getApplicationContext();
			        if (sensor instanceof PeriodicSensor)
			        {
				        ((PeriodicSensor)sensor).start(context, serviceAvailable);
			        }
			        else
			        {
				        sensor.start(context);
			        }
    			}
    			catch (Exception e)
    			{
    				DebugLog.logException("DCCDW", "", e);
    			}
	        }
        }
        return null;
    }

    @Override
    protected final void onCancelled()
    {
    	TraceLog.log("DCCDW", "");
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // Three separate passes fix the launch order: analytics identity first, networking second,
        // the rest last. A single pass could not do this, because HashMap iteration order is
        // unspecified. The tasks run in parallel on the pool, so this orders submission, not
        // completion.
        for (Map.Entry<Integer, Sensor> entry : sensors.entrySet())
        {
    		try
    		{
		        Sensor sensor = entry.getValue();

				if (sensor.getSensorId() == SensorId.ANALYTICS_IDENTITY.getId())
				{
					try
					{
						DebugLog.logDebug("DCCDW", "", new Throwable());
						// This task is launched whether or not collectNow is set.
						new SensorTask(sensor).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					catch (Exception ignored)
					{
					}
				}
    		}
    		catch (Exception e)
    		{
    			DebugLog.logException("DCCDW", "", e);
	        }
        }

	    for (Map.Entry<Integer, Sensor> entry : sensors.entrySet())
	    {
		    try
		    {
			    Sensor sensor = entry.getValue();

			    if (sensor.getSensorId() == SensorId.NETWORKING_SENSOR.getId())
			    {
				    try
				    {
					    DebugLog.logDebug("DCCDW", "", new Throwable());
					    new SensorTask(sensor).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    }
				    catch (Exception ignored)
				    {
				    }
			    }
		    }
		    catch (Exception e)
		    {
			    DebugLog.logException("DCCDW", "", e);
		    }
	    }

        for (Map.Entry<Integer, Sensor> entry : sensors.entrySet())
        {
    		try
    		{
		        Sensor sensor = entry.getValue();

		        // A sensor with a nonzero priority is flushed here even if one of the passes above
		        // already gave it a one-off task.
		        if (sensor.getPriority() != 0.0)
		        {
					Throwable throwable = new Throwable();
					DebugLog.logDebug("DCCDW", "schedule " + SensorId.fromId(sensor.getSensorId()).name(), throwable);
					sensor.flush();
		        }
		        else
		        {
					// Analytics identity and networking are skipped here because they already got
					// their one-off task above.
					if (collectNow && sensor.getSensorId() != SensorId.ANALYTICS_IDENTITY.getId() &&
							sensor.getSensorId() != SensorId.NETWORKING_SENSOR.getId())
					{
						Throwable throwable = new Throwable();
						DebugLog.logDebug("DCCDW", "collect " + SensorId.fromId(sensor.getSensorId()).name(), throwable);
						try
						{
							DebugLog.logDebug("DCCDW", "", new Throwable());
							new SensorTask(sensor).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						catch (Exception ignored)
						{
						}
					}
		        }
    		}
    		catch (Exception e)
    		{
    			DebugLog.logException("DCCDW", "", e);
	        }
	    }
    }
}
