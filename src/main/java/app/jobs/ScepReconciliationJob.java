/*
 * A repeating poll job that runs certificate reconciliation, with a trigger reason, every 12
 * hours. Each poll logs the trigger, calls the lifecycle manager's reconcile with it, and asks to
 * continue.
 */
package app.jobs;

import android.app.AlarmManager;

import scep.ReconcileTrigger;

import org.apache.commons.lang.builder.HashCodeBuilder;

import app.ServiceContainer;
import logging.ReportLogger;

public class ScepReconciliationJob extends PollJob
{
    private final ReconcileTrigger trigger;
    private static final ReportLogger log = ReportLogger.getInstance();

    public ScepReconciliationJob(ReconcileTrigger scepTrigger, CompletionHandler handler, JobPriority jobInfo)
    {
        super(JobType.SCEP_RECONCILIATION, handler, jobInfo);
        // A null trigger becomes NO_SPECIFIC_TRIGGER, so trigger is never null and equals can call
        // it directly.
        trigger = (scepTrigger == null) ? ReconcileTrigger.NO_SPECIFIC_TRIGGER : scepTrigger;
    }

    @Override
    protected boolean shouldContinue() throws certstore.CertStoreException
    {
        switch (trigger)
        {
            case USER_TRIGGER:
                log.log(ReportLogger.debugLevel, ScepReconciliationJob.class,
                        "Running SCEP Reconciliation Job. Triggered by user.");
                break;
            case OS_UPGRADE_TRIGGER:
                log.log(ReportLogger.debugLevel, ScepReconciliationJob.class,
                        "Running SCEP Reconciliation Job."+
                                "Triggered by client upgrade.");
                break;
            default:
                log.log(ReportLogger.debugLevel, ScepReconciliationJob.class,
                        "Running SCEP Reconciliation Job");
        }

        ServiceContainer services = ServiceContainer.getInstance();
        services.getCertificateLifecycleManager().reconcile(trigger);

        // Always true, so polling continues; a CertStoreException thrown by reconcile leaves
        // shouldContinue without a result.
        return true;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ScepReconciliationJob)
        {
            // Two instances are equal exactly when their triggers match, so jobs with different
            // triggers stay distinct.
            return trigger.equals(((ScepReconciliationJob) o).trigger);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Built only from the job name, so every instance has the same hash; this keeps equal
        // objects hashing alike.
        return new HashCodeBuilder()
                .append(getJobName())
                .toHashCode();
    }

    @Override
    protected String getJobName()
    {
        return "ScepReconciliationJob";
    }

    @Override
    protected long getPollIntervalMillis()
    {
        // INTERVAL_HOUR is 3,600,000 ms, so the interval is 43,200,000 ms, or twelve hours.
        return AlarmManager.INTERVAL_HOUR * 12;
    }
}
