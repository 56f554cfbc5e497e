/*
 * Runs queued work for a job scheduled through JobScheduler. The system binds to the service, and
 * the binder comes from a job engine created in onCreate. onStartJob gives the job parameters to
 * that engine and starts a single background WorkTask. The task keeps dequeuing work items, passes
 * each Intent to the subclass's handleWork, then completes the item, and it stops when the queue
 * is empty or the job has been stopped. onStopJob cancels the task and clears the shared job
 * parameters under a lock, so any later dequeue or complete call does nothing.
 */
package com.garrobex.security.mtd.datacollection;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.HashMap;

public abstract class CollectorService extends Service
{
    /**
     * Passed to AsyncTask.cancel when the job stops. false means a handleWork call that is already
     * running is left to finish rather than interrupted.
     */
    boolean mayInterrupt = false;
    WorkTask workTask;
    CollectorJobEngine jobEngine;

    static
    {
        new HashMap<>();
    }

    /**
     * onStopJob returns this value, so true asks the scheduler to run the job again later.
     * Subclasses may override it.
     */
    public boolean shouldReschedule()
    {
        return true;
    }
    protected abstract void handleWork(Intent intent);

    @Override
    public IBinder onBind(Intent intent)
    {
        // The binder is null before onCreate has created the engine.
        IBinder binder = null;
        if (jobEngine != null)
        {
            binder = jobEngine.getBinder();
        }
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        jobEngine = new CollectorJobEngine(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Intents sent with startService are ignored, and the service is not restarted after being
        // killed. Work arrives only through the job binder.
        return START_NOT_STICKY;
    }

    final void startWorkTask()
    {
        // While workTask is set, later calls start none; it is cleared when the task ends or is cancelled.
        if (workTask == null)
        {
            workTask = new WorkTask();
            workTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CollectorService[]{this});
        }
    }
    static final class CollectorJobEngine extends JobServiceEngine
    {
        final CollectorService service;
        final Object lock = new Object();
        /**
         * Set by onStartJob and cleared by onStopJob. nextWorkItem and complete read it under
         * lock, so neither touches a job that has already stopped.
         */
        JobParameters jobParams;
        final class WorkItem
        {
            final JobWorkItem item;
            WorkItem(JobWorkItem item)
            {
                this.item = item;
            }
            public final Intent getIntent()
            {
                return item.getIntent();
            }
            public final void complete()
            {
                synchronized (lock)
                {
                    if (jobParams != null)
                    {
                        // Tells the scheduler this item is done. It is skipped once the job has
                        // stopped.
                        jobParams.completeWork(item);
                    }
                }
            }
        }

        CollectorJobEngine(CollectorService service)
        {
            super(service);
            this.service = service;
        }

        public final WorkItem nextWorkItem()
        {
            JobWorkItem workItem = null;
            synchronized (lock)
            {
                // nextWorkItem returns null both when the job has stopped and when the queue is
                // empty, and either case ends WorkTask's loop.
                if (jobParams == null)
                {
                    return null;
                }
                workItem = jobParams.dequeueWork();
            }
            
            if (workItem != null)
            {
                // Sets the class loader used to unparcel the extras, so handleWork can read extras
                // built from the app's own classes.
                workItem.getIntent().setExtrasClassLoader(service.getClassLoader());
                return new WorkItem(workItem);
            }
            return null;
        }

        @Override
        public final boolean onStartJob(JobParameters params)
        {
            jobParams = params;
            service.startWorkTask();
            // Returning true keeps the job running after this call returns, while the task drains
            // the queue in the background.
            return true;
        }

        @Override
        public final boolean onStopJob(JobParameters params)
        {
            // Read from the service without taking the lock. It may already be null if the task
            // has ended.
            AsyncTask workTask = this.service.workTask;
            if (workTask != null)
            {
                workTask.cancel(this.service.mayInterrupt);
            }

            boolean reschedule = this.service.shouldReschedule();
            synchronized (lock)
            {
                // From this point nextWorkItem returns null and complete does nothing, so a task
                // still inside handleWork stops at its next loop step.
                jobParams = null;
            }
            return reschedule;
        }
    }

    static final class WorkTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The service passes a one-element array holding itself.
            CollectorService[] services = (CollectorService[]) params;

            CollectorService service = services[0];
            while (true)
            {
                CollectorJobEngine.WorkItem workItem = service.jobEngine.nextWorkItem();
                if (workItem == null)
                {
                    // Returns the service so that onPostExecute or onCancelled can clear its
                    // workTask field.
                    return service;
                }
                service.handleWork(workItem.getIntent());
                // An item is completed only after handleWork returns. If handleWork throws, the
                // item is not completed and the task ends.
                workItem.complete();
            }
        }

        @Override
        protected final void onCancelled(Object result)
        {
            CollectorService collectorService = (CollectorService) result;
            // getClass() dereferences result, so a null result throws NullPointerException here.
            collectorService.getClass();
            collectorService.workTask = null;
        }
        @Override
        protected final void onPostExecute(Object result)
        {
            CollectorService collectorService = (CollectorService) result;
            collectorService.getClass();
            collectorService.workTask = null;
        }
    }
}
