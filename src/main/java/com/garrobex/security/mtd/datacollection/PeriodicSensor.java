/*
 * Drives collection on a fixed interval. Each flush call compares the current time with a first
 * collection time and, once per new interval window, launches a task from createTask on the thread
 * pool. start(context, collect) resets the schedule, setInitialDelay and onRateChanged set the
 * delay and the interval, and stop cancels a running task. The interval also serves as the
 * priority, and an interval of zero means flush never launches a task.
 */
package com.garrobex.security.mtd.datacollection;

import android.content.Context;
import android.os.AsyncTask;

import com.solmetro.gd.logging.TraceLog;
import com.solmetro.gd.diagnostics.DebugLog;

import java.util.Calendar;

/**
 * PeriodicSensor is the abstract class to start, terminate, flush, regulate and flow the data in and out to the threads
 * handling the task.
 */
abstract class PeriodicSensor extends SensorBase
{
    @SuppressWarnings("WeakerAccess")
    protected SensorTask currentTask = null;
    /**
     * Wall-clock milliseconds at which window 0 begins. Every later window is counted from this
     * time.
     */
    protected long nextCollectionTime;
    /**
     * Collection interval in seconds, set by onRateChanged.
     */
    protected float intervalSeconds;
    /**
     * Floor index of the window in which a task was last launched.
     */
    protected float lastIntervalIndex;

    protected float initialDelaySeconds;
    /**
     * Set once flush has applied the initial delay. stop clears it, so the delay applies again
     * after a restart.
     */
    protected boolean scheduled = false;

    private boolean forceCollect = false;

    public abstract SensorTask createTask();

    /**
     * collect is kept as forceCollect; without it, flush takes its first call's time as the first collection time.
     * nextCollectionTime 0 and lastIntervalIndex -1 mark "never collected".
     */
    final void start(Context context, boolean collect)
    {
        TraceLog.log("DCAPS", "");
        this.start(context);
        nextCollectionTime = 0;
	    lastIntervalIndex = -1.0f;
        forceCollect = collect;
    }

    @Override
    public final void stop(Context context)
    {
        TraceLog.log("DCAPS", "");

        // Only an enabled sensor cancels its task and clears scheduled. cancel(true) may interrupt
        // a task in the middle of a run.
        if (enabled)
        {
            if ((currentTask != null) && (currentTask.getStatus() == AsyncTask.Status.RUNNING))
            {
                currentTask.cancel(true);
            }
            scheduled = false;
        }
        super.stop(context);
    }

    @Override
    public final void onRateChanged(float newRate)
    {
        final String r = "DCAPS";
        TraceLog.log(r, "");

        intervalSeconds = newRate;
    }

    @Override
    public final void flush()
    {
    	Throwable throwable = new Throwable();
		DebugLog.logDebug("DCAPS", " " + SensorId.fromId(sensorType).name(), throwable);

        if (!scheduled && forceCollect)
        {
	        TraceLog.log("DCAPS", "");
	        // The float is cast to long before the multiplication, so fractions are dropped: 2.7
	        // seconds gives 2000 ms.
	        long milliseconds = (long) initialDelaySeconds * 1000L;
	        // The interval in milliseconds, used only in the log line below.
	        long delay = (long) getPriority() * 1000L;
            Calendar calendar = Calendar.getInstance();
            nextCollectionTime = calendar.getTimeInMillis() + milliseconds;
	        throwable = new Throwable();
			DebugLog.logDebug("DCAPS", " " + SensorId.fromId(sensorType).name() +
                                            " : " + nextCollectionTime +
                                            " : " + milliseconds +
                                            " : " + delay, throwable);
            scheduled = true;
        }

        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        if (intervalSeconds == 0.0)
        {
            return; // nothing to do here
        }

        // Without forceCollect, nextCollectionTime is set to the first flush time and this check always passes.
        if (nextCollectionTime == 0)
        {
            nextCollectionTime = currentTime;
        }
        if (currentTime < nextCollectionTime)
        {
            return; // nothing to do yet
        }

        // check current interval index
        float elapsedSeconds = (currentTime - nextCollectionTime);
	    // Finds which window the current time falls in. With a 60-second interval and 125000 ms
	    // elapsed, 125000 / 60000 is about 2.08, which floors to window 2.
	    float intervalIndex = Math.abs(elapsedSeconds / (intervalSeconds * 1000.0f));
        intervalIndex = (float) Math.floor(intervalIndex);
		throwable = new Throwable();
		DebugLog.logDebug("DCAPS", " " + String.valueOf(lastIntervalIndex) + ":" +
										  String.valueOf(intervalIndex) + ":" +
				                                          String.valueOf((lastIntervalIndex >= 0.0f) &&
				                                          (lastIntervalIndex == intervalIndex)), throwable);
	    // A task is launched only once per window. If the last launch was for window 2, further
	    // flushes in window 2 do nothing until window 3 begins. Windows that pass entirely between
	    // two flush calls are not made up.
	    if ((lastIntervalIndex < 0.0f) ||
		    (lastIntervalIndex != intervalIndex))
        {
	        // see if task is still running
            if ((currentTask != null) && (currentTask.getStatus() == AsyncTask.Status.RUNNING))
            {
                // Returns without recording the window, so a later flush in the same window tries
                // again once the task has finished.
                return;
            }

            // A task that is still pending (not yet run) is kept and executed, not replaced.
            if ((currentTask == null) || (currentTask.getStatus() == AsyncTask.Status.FINISHED))
            {
                // create a new async task and execute it
                currentTask = createTask();
            }

            if (currentTask != null)
            {
                try
                {
					DebugLog.logDebug("DCAPS", "", new Throwable());
	                currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			        // The window is recorded only after a successful launch. If execution throws,
			        // the exception is dropped and the same window is tried again on the next
			        // flush.
			        lastIntervalIndex = intervalIndex;
                }
		        catch (Exception ignored)
                {
                }
            }
        }
    }

    @Override
    public final void setInitialDelay(float delaySeconds)
    {
        TraceLog.log("DCAPS", "");
        initialDelaySeconds = delaySeconds;
    }

    @Override
    public void start(Context context)
    {
        super.start(context);
        TraceLog.log("DCAPS", "");
    }

    @Override
    public void refresh()
    {
        // Sets the shared collectionTime to the current wall-clock time in milliseconds.
        collectionTime = System.currentTimeMillis();
        TraceLog.log("DCAPS", "");
    }

    @Override
    public final float getPriority()
    {
        TraceLog.log("DCAPS", "");
        // The interval doubles as the priority. SensorDispatcher flushes only sensors whose
        // priority is nonzero.
        return intervalSeconds;
    }
}
