package com.garrobex.ema.service.platform;

import android.os.SystemClock;

import logging.ReportLogger;

/**
 * Follows the work of one job: reset() when a job is created, sync() when it has completed, which
 * logs how long the job took.
 */
public class StatusMonitor
{
    private final ReportLogger logger = ReportLogger.getInstance();
    private long startedAt = SystemClock.elapsedRealtime();

    public synchronized void reset()
    {
        startedAt = SystemClock.elapsedRealtime();
    }

    public synchronized void sync()
    {
        logger.log(ReportLogger.verboseLevel, getClass(), "Job completed after " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
    }
}
