/*
 * Base for background work units. run fixes the lifecycle: optional service initialization, a
 * canRun decision, runJob (which waits on a shared gate and then calls the subclass's execute),
 * and a report to the completion handler from a finally block, so each run reports one JobResult.
 * Subclasses supply getJobName and execute and may replace canRun, isModeAllowed, onSkipped and
 * the other hooks. Construction refreshes device settings and resets the status monitor;
 * reportCompletion later syncs the monitor and resets the settings. Jobs sort by priority value,
 * then by creation order through a shared id counter.
 */
package app.jobs;

import android.os.ConditionVariable;
import android.os.RemoteException;

import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.common.pim.PimException;
import policy.PolicyException;

import java.util.concurrent.atomic.AtomicLong;

import app.ServiceContainer;
import app.jobs.result.JobResult;
import state.ActivationState;
import app.device2.NetworkException;
import provisioning.ProvisioningException;
import app.config.ConfigException;
import jobcontrol.SkipJobException;
import securestorage.StorageException;
import android.database.sqlite.SQLiteException;
import org.json.JSONException;
import app.config.ActivationException;
import app.config.InvalidActivationException;
import app.config.PermissionDeclinedException;
import app.config.PersonalSideActionException;
import app.config.UemServiceActionException;
import appmanager.ApplicationException;
import app.device2.UnknownErrorException;
import sync.SyncException;
import z.EmaException;
import logging.ReportLogger;

public abstract class Job implements Runnable, Comparable<Job>
{
    public static interface JobMarker
    {
    }

    /**
     * Receives each run's outcome: complete gets the JobResult and a reschedule flag taken from
     * isActivationAllowed.
     */
    public interface CompletionHandler
    {
        boolean checkGate(boolean background, int priority);

        void complete(JobResult result, boolean reschedule);
    }

    /**
     * Shared by all Job instances and created open. runJob blocks on it, so closing it holds every
     * job that reaches runJob until it is opened again, after its canRun check and initialization
     * have already run.
     */
    protected static final ConditionVariable jobGate = new ConditionVariable(true);

    /**
     * Static counter that gives each job a unique, rising id across all job types; it is used only
     * to break priority ties.
     */
    private static final AtomicLong nextJobId = new AtomicLong(0);

    protected final ReportLogger logger = ReportLogger.getInstance();

    private final JobPriority jobInfo;
    protected final CompletionHandler completionHandler;
    protected final JobScheduler jobScheduler;
    private final long jobId;

    public Job(CompletionHandler handler, JobPriority jobInfo)
    {
        // Rejected up front because the finally block in run always calls
        // completionHandler.complete.
        if (handler == null)
            throw new IllegalArgumentException("Null job completion handler");

        completionHandler = handler;
        // These run when the job is created, not when run is called; reportCompletion reverses
        // them with sync and reset after the run.
        ServiceContainer.getInstance().getPlatformManager().getDeviceSettingsManager().refresh();
        ServiceContainer.getInstance().getPlatformManager().getStatusMonitor().reset();

        // Get helper references for issuing requested actions
        jobScheduler = ServiceContainer.getInstance().getJobScheduler();
        this.jobInfo = jobInfo;
        jobId = nextJobId.getAndIncrement();
    }

    @Override
    public String toString()
    {
        return getJobName();
    }

    @Override
    public int compareTo(Job rhs)
    {
        // Never returns 0. A lower priority value sorts first, and equal priorities fall back to
        // the lower id, meaning the earlier-created job. Example: priority 1 against 3 gives -1;
        // two priority-2 jobs with ids 5 and 8 order 5 before 8.
        if (getPriority() == rhs.getPriority())
            return jobId <= rhs.jobId ? -1 : 1;

        return (getPriority() <= rhs.getPriority()) ? -1 : 1;
    }

    @Override
    public final void run() {
        JobResult jobResult = JobResult.UNKNOWN;

        try
        {
            // Initialization registers the completion handler with the job policy and is skipped
            // after a failed upgrade.
            if (shouldInitialize())
                initializeService();

            if (canRun())
            {
                jobResult = runJob();
            }
            else if (hasFailedUpgrade())
            {
                // canRun was false. When the cause is a failed upgrade, the run counts as ERROR,
                // not SKIPPED, and onSkipped is not called.
                jobResult = JobResult.ERROR;

                logger.log(ReportLogger.errorLevel, getClass(), "Error processing job [" + getJobName() + "] ");
            }
            else
            {
                // Any other refusal, such as an inactive state or a disabled policy, is a plain
                // skip.
                jobResult = JobResult.SKIPPED;
                onSkipped();
            }
        }
        catch (PermissionDeclinedException e)
        {
            jobResult = JobResult.ERROR;
            logger.log(ReportLogger.errorLevel, getClass(), "Error processing job [" + getJobName() + "] ", e);
            // Only this exception type is also shown as an error notice, using its own code.
            ServiceContainer.getInstance().getNotificationHelper().onError(e.errorCode);
        }
        catch (Exception e)
        {
            // Every other exception from the checks or the job body ends as ERROR and is logged,
            // not rethrown.
            jobResult = JobResult.ERROR;
            logger.log(ReportLogger.errorLevel, getClass(), "Error processing job [" + getJobName() + "] ", e);
        }
        finally
        {
            // Runs on every path, including errors, so the handler always receives a result.
            reportCompletion(jobResult);
        }
    }

    protected int getPriority()
    {
        return jobInfo.getJobPriority();
    }

    /**
     * Asks the job policy, passing this job's completion handler, whether an action may proceed;
     * the flags allow non-activated and obsolete states.
     */
    protected final boolean isActionAllowed(boolean allowNonActivated, boolean allowObsolete)
    {

        return ServiceContainer.getInstance().getJobPolicy().allowAction(completionHandler, allowNonActivated, allowObsolete);
    }

    protected abstract String getJobName();

    /**
     * Exceptions from execute propagate out to run, which turns them into ERROR; FINISHED is
     * returned only when execute returns normally.
     */
    protected JobResult runJob() throws RemoteException, NetworkException, PimException, PolicyException, ProvisioningException, ConfigException, SkipJobException, StorageException, JSONException, InvalidActivationException, ActivationException, PermissionDeclinedException, PersonalSideActionException, UemServiceActionException, ApplicationException, UnknownErrorException, SyncException, EmaException {

        awaitUnblocked();

        logger.log(ReportLogger.infoLevel, getClass(), "Started Job [" + getJobName() + "] ");
        execute();
        logger.log(ReportLogger.infoLevel, getClass(), "Finished Job [" + getJobName() + "] ");
        return JobResult.FINISHED;
    }

    /**
     * Default gate: all four conditions must hold. They are checked left to right with
     * short-circuiting, so a failed upgrade stops the check before mode, activation or policy are
     * read.
     */
    protected boolean canRun() {
        return !hasFailedUpgrade()
                && isModeAllowed()
                && getActivationStatus2().equals(ActivationState.ACTIVATED)
                && checkPolicy();
    }

    protected void reportCompletion(JobResult jobResult)
    {
        ServiceContainer.getInstance().getPlatformManager().getStatusMonitor().sync();
        ServiceContainer.getInstance().getPlatformManager().getDeviceSettingsManager().reset();
        // The reschedule flag is computed after the run, from the current database state.
        completionHandler.complete(jobResult, isActivationAllowed(hasFailedUpgrade()));
    }

    // Used to limit Jobs that can run in AFW mode
    protected boolean isModeAllowed() {

        // In AFW full control, jobs can only run once the personal side is disabled.
        String currentDeviceMode = ServiceContainer.getInstance().getDb().getDirectBootManagementType();

        if ("AFW_FULL_CONTROL".equalsIgnoreCase(currentDeviceMode)) {
            return ServiceContainer.getInstance().getPlatformManager().isPersonalDisabled();
        } else {
            return true;
        }
    }

    protected final boolean checkPolicy() {
        return ServiceContainer.getInstance().getJobPolicy().isEnabled();
    }

    protected abstract void execute()
            throws RemoteException, NetworkException, PimException, PolicyException, ProvisioningException, ConfigException,
            SkipJobException, StorageException, JSONException, InvalidActivationException, ActivationException,
            PermissionDeclinedException, PersonalSideActionException, UemServiceActionException, ApplicationException,
            UnknownErrorException, SyncException, EmaException;

    /**
     * Waits with no timeout; if the gate is open, this returns at once.
     */
    protected void awaitUnblocked()
    {
        logger.log(ReportLogger.verboseLevel, getClass(), "Blocking on condition variable");
        jobGate.block();
        logger.log(ReportLogger.verboseLevel, getClass(), "Condition varible unblocked");
    }

    protected void onSkipped()
    {
        logger.log(ReportLogger.infoLevel, getClass(), "Skipping Job [" + getJobName() + "] because it can't be run right now");
    }

    /**
     * Same policy query as isActionAllowed, except that obsolete state is never allowed.
     */
    protected final boolean isAllowed(boolean allowNonActivated)
    {
        return ServiceContainer.getInstance().getJobPolicy().allowAction(completionHandler, allowNonActivated, false);
    }

    protected boolean shouldInitialize() {
        return !hasFailedUpgrade();
    }

    protected void initializeService() {
        logger.log(ReportLogger.infoLevel, getClass(), "Initialize EMA service");

        ServiceContainer.getInstance().getJobPolicy().registerCompletion(completionHandler);

        logger.log(ReportLogger.infoLevel, getClass(), "Completed EMA service initialization");
    }

    /**
     * With true, always returns true. With false, returns true only when the stored state is
     * NOT_ACTIVATED, and also returns true if reading it throws SQLiteException. Example: after a
     * failed upgrade, reschedule is true; an ACTIVATED device with no failed upgrade gives false.
     */
    protected boolean isActivationAllowed(boolean checkForDeviceModeBasedSchedulingLogic) {
        if (!checkForDeviceModeBasedSchedulingLogic) {
            try {
                ActivationState state = getActivationStatus2();
                return state.equals(ActivationState.NOT_ACTIVATED);
            } catch (SQLiteException senterror) {
                logger.log(ReportLogger.debugLevel, getClass(), "Failed to retrieve getActivationStatus parameter");
            }
        }
        return true;
    }

    protected final boolean hasFailedUpgrade() {
        DirectBootProfile profile = (DirectBootProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);
        // A missing direct-boot profile counts as no failed upgrade; every call reads the database
        // and logs the answer.
        boolean result = profile != null ? profile.getObsoleteVersionUpgradeOccurred() : false;
        logger.log(ReportLogger.infoLevel, this.getClass(), "Failed upgrade happened: " + result);
        return result;
    }

    protected final ActivationState getActivationStatus2() {
        DirectBootProfile profile = (DirectBootProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);

        // A missing profile counts as NOT_ACTIVATED, which makes the default canRun refuse.
        ActivationState state = ActivationState.NOT_ACTIVATED;

        if (profile != null) {
            state = profile.getActivationStatus();
        }
        return state;
    }
}
