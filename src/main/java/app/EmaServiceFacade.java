/*
 * Turns incoming intents into jobs and places each job on one of the JobExecutor queues, and
 * offers thin pass-throughs to ServiceContainer for scheduling recovery and upgrade jobs, resource
 * strings, alias lookups, observer registration and certificate checks. Each method fetches
 * ServiceContainer.getInstance() when it is called, so the container must be ready before the
 * first call. processIntent is the main path: poll-cycle intents become poll jobs on the serial
 * queue, and other intents become jobs that are routed by their class. matchClientIdpUri chains
 * stripUserInfo, the SCEP target and isUserCertificateInstalled to decide whether to return a
 * profile name.
 */
package app;

import priority.PriorityJob;
import priority.UrgentJob;

import app.jobs.AccountReAuthRequiredJob;
import app.jobs.ApplicationCatalogJob;
import app.jobs.ApplicationCatalogReviewJob;
import app.jobs.ApplicationDetailsJob;
import app.jobs.AppBeginInstallJob;
import app.jobs.Bb2faAuthResponseJob;
import app.jobs.Bb2faFcmPokeJob;
import app.jobs.CertificateStatusCheckJob;
import jobs.ConnectionFactory;
import app.jobs.GetCertificateAliasJob;
import app.jobs.GetDataForBBAppstoreJob;
import app.jobs.GetStateJob;
import app.jobs.Job;
import app.jobs.JobAction;
import app.jobs.JobExecutor;
import app.jobs.JobRequest;
import app.jobs.JobType;
import app.jobs.StoreAppFeedbackJob;
import jobs.DirectExecutionJob;

import jobs.BisTrackingJob;

import jobs.JobFactory;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.device2.ServiceException;

import com.garrobex.ema.service.EMAServiceEventObserverReceiver;
import com.garrobex.ema.service.core.applications.ApplicationInstallInfo;
import com.garrobex.ema.service.core.enrollment.Enrollment;

import scep.ScepManager;

import logging.ReportLogger;

/**
 * Process-wide singleton created eagerly at class load. Each method looks up ServiceContainer on
 * every call, so the facade itself holds only the logger.
 */
public final class EmaServiceFacade {

    /**
     * Built during class initialisation, so getInstance needs no locking, and the private
     * constructor means every caller shares this one object.
     */
    private static final EmaServiceFacade instance = new EmaServiceFacade();
    private final ReportLogger logger = ReportLogger.getInstance();

    private EmaServiceFacade() {
    }

    public static EmaServiceFacade getInstance() {
        return instance;
    }

    /**
     * Drops any user-info prefix but keeps the port, so "u@h:8443" becomes "h:8443" for the
     * host:port comparison in matchClientIdpUri. The cut is at the first '@', so "a@b@h:1" gives
     * "b@h:1". A null or empty authority is returned unchanged.
     */
    private String stripUserInfo(Uri uri) {
        String result = uri.getAuthority();
        if (!TextUtils.isEmpty(result)) {
            int index = result.indexOf('@');
            if (index >= 0) result = result.substring(index + 1);
        }
        return result;
    }

    /**
     * Does nothing unless the Db reports ready; a ServiceException from the policy manager is only
     * logged, so the shutdown path is not interrupted.
     */
    public void blockMessagesOnShutdown() {
        if (ServiceContainer.getInstance().getDb().isReady()) {
            try {
                ServiceContainer.getInstance().getPlatformManager().getPolicyManager().setUnlockAllowed(true);
            } catch (ServiceException e) {
                logger.log(ReportLogger.infoLevel, EmaServiceFacade.class, "Unable to block messages when shutting down");
            }
        }
    }

    /**
     * Poll-cycle intents become poll jobs; every other intent is turned into a job by JobFactory
     * and then routed to a queue by its concrete class.
     */
    public void processIntent(Intent intent, Job.CompletionHandler callback) throws ServiceException {
        ServiceContainer provider = ServiceContainer.getInstance();
        JobFactory jobFactory = new JobFactory(provider.getContext(), provider);
        Job job = null;

        // The action is compared without regard to case; the intent must carry a non-null action,
        // or this call throws.
        if (intent.getAction().equalsIgnoreCase(JobAction.POLLCYCLE.toString())) {
            Bundle extras = intent.getExtras();
            // "IntentType" takes precedence and "PollType" is only the fallback; if neither is
            // set, createPollJob receives null.
            String pollType = extras.getString("IntentType");
            if (pollType == null) {
                pollType = extras.getString("PollType");
                logger.log(ReportLogger.debugLevel, EmaServiceFacade.class, "Getting pollType from the PollType attribute.");
            }
            logger.log(ReportLogger.infoLevel, EmaServiceFacade.class, "Polltype value is " + pollType);
            // Poll jobs skip the class checks below and always end on the serial queue.
            job = jobFactory.createPollJob(pollType, callback);
        } else {
            job = jobFactory.createIntentJob(intent, callback);

            // These classes run on the parallel queue, and the early return keeps them off the
            // serial queue.
            if (job instanceof ApplicationCatalogJob || job instanceof ApplicationCatalogReviewJob
                    || job instanceof ApplicationDetailsJob || job instanceof ConnectionFactory
                    || job instanceof Bb2faAuthResponseJob || job instanceof Bb2faFcmPokeJob || job instanceof CertificateStatusCheckJob
                    || job instanceof GetStateJob || job instanceof AppBeginInstallJob || job instanceof GetDataForBBAppstoreJob
                    || job instanceof BisTrackingJob || job instanceof DirectExecutionJob || job instanceof GetCertificateAliasJob) {
                JobExecutor.getInstance().addParallelJob(job);
                return;
            } else if (job instanceof UrgentJob || job instanceof PriorityJob || job instanceof AccountReAuthRequiredJob) {
                JobExecutor.getInstance().addLoggingJob(job);
                return;
            } else if (job instanceof StoreAppFeedbackJob) {
                JobExecutor.getInstance().addAppFeedbackJob((StoreAppFeedbackJob) job);
                return;
            }
        }

        // Reached by poll jobs and by any intent job not matched above; a null job also lands
        // here, since instanceof is false for null.
        JobExecutor.getInstance().addSerialJob(job);
    }

    /**
     * Goes through the container's job scheduler rather than JobExecutor, so only a JobRequest of
     * this type is handed over.
     */
    public void enqueueRecoveryJob() {
        JobRequest recoveryRequest = new JobRequest(JobType.RECOVERY_JOB);
        ServiceContainer.getInstance().getJobScheduler().scheduleJob(recoveryRequest);
    }

    public void enqueueClientUpgradeJob() {
        JobRequest clientUpgradeRequest = new JobRequest(JobType.CLIENT_UPGRADE_JOB);
        ServiceContainer.getInstance().getJobScheduler().scheduleJob(clientUpgradeRequest);
    }

    public String getResourceString(int resourceId) {
        return ServiceContainer.getInstance().getContext().getString(resourceId);
    }

    public String resolveUri(String text, Uri uri) {
        return ServiceContainer.getInstance().getProfileRegistry().findAliasFor(text, uri);
    }

    /**
     * A null observer is ignored without any message.
     */
    public void registerEventObserver(EMAServiceEventObserverReceiver observer) {
        if (observer != null) {
            ServiceContainer.getInstance().getObserverRegistry().register(observer);
        }
    }

    /**
     * Returns the IDP profile name only when the URI's authority, minus user-info, equals the
     * target's "host:port" ignoring case and a certificate is installed under that name; otherwise
     * null. Example: authority "u@H:8443" against host "h" and port 8443 gives "H:8443" versus
     * "h:8443", which matches. An authority without an explicit port never matches, because the
     * port is always appended.
     */
    public String matchClientIdpUri(Uri uri) {
        if (uri != null) {
            String test = stripUserInfo(uri);
            if (!TextUtils.isEmpty(test)) {
                ScepManager.ServiceTarget idp = ServiceContainer.getInstance().getCertificateLifecycleManager().cirrusTarget();
                if (idp != null && !TextUtils.isEmpty(idp.host)
                        && test.equalsIgnoreCase(idp.host + ":" + idp.port)) {
                    logger.log(ReportLogger.infoLevel, EmaServiceFacade.class, "Uri " + uri + " matches client IDP Uri");
                    if (isUserCertificateInstalled(idp.profileName)) {
                        return idp.profileName;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True only for a non-empty alias that the profile registry knows; both outcomes are logged,
     * and a null alias is logged as "null".
     */
    public boolean isUserCertificateInstalled(String alias) {
        if (!TextUtils.isEmpty(alias)
                && ServiceContainer.getInstance().getProfileRegistry().hasAlias(alias)) {
            logger.log(ReportLogger.infoLevel, EmaServiceFacade.class,
                    "User certificate with alias " + alias + " is present in the client configuration and it is installed");
            return true;
        }
        logger.log(ReportLogger.infoLevel, EmaServiceFacade.class,
                "User certificate with alias " + alias + " is not present in the client configuration or it is not installed");
        return false;
    }

    public boolean isActivationInProcess() {
        return Enrollment.isActivationInProcess();
    }

    public ApplicationInstallInfo getApplicationInstallInfo() {
        return ServiceContainer.getInstance().getAppManager().getInstallStatus();
    }

    /**
     * Mirrors registerEventObserver, including the silent skip for null.
     */
    public void unregisterEventObserver(EMAServiceEventObserverReceiver observer) {
        if (observer != null) {
            ServiceContainer.getInstance().getObserverRegistry().unregister(observer);
        }
    }

}
