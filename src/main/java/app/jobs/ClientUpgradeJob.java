/*
 * Runs the client upgrade check while the shared static Job.jobGate is held closed, then schedules
 * the default polls. awaitUnblocked closes the gate and execute reopens it in its finally block,
 * so the gate is released even when the upgrade throws. The upgrade runs only when the device is
 * activated, no obsolete-version upgrade is recorded in the direct boot profile, and the device is
 * secure or file-encrypted. Otherwise an activated device that lacks either protection gets the
 * job rescheduled for 15 minutes later.
 */
package app.jobs;

import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import app.ServiceContainer;
import state.ActivationState;
import app.upgrade.ClientUpgradeError;
import app.upgrade.ClientUpgrader;

import logging.ReportLogger;

import app.config.UserStateChecker;

public class ClientUpgradeJob extends Job {
    private static final ReportLogger LOG = ReportLogger.getInstance();


    public ClientUpgradeJob(CompletionHandler handler, JobPriority priority) {
        super(handler, priority);
    }

    /**
     * Whether the upgrade job should be rescheduled instead of run now.
     */
    private boolean canRetryLater(
        boolean activated,
        UserStateChecker userStateChecker) {
        // True only for an activated device missing at least one protection. For example,
        // activated and secure but not file-encrypted gives true. Activated, secure and encrypted
        // gives false, so a run blocked only by a recorded obsolete upgrade is not retried.
        return activated &&
            (!userStateChecker.isDeviceSecure() || !userStateChecker.isFileEncrypted());
    }

    @Override
    protected boolean canRun() {
        return checkPolicy();
    }

    @Override
    protected void awaitUnblocked() {
        LOG.log(ReportLogger.VERBOSE, ClientUpgradeJob.class, "Upgrade Job closing condition variable");
        // Closing here pairs with the open in execute's finally block.
        Job.jobGate.close();
    }

    @Override
    protected void execute() {
        try {
            final ServiceContainer container = ServiceContainer.getInstance();
            UserStateChecker userStateChecker = container.getUserStateChecker();
            DirectBootProfile bootProfile = container.getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);
            // A missing direct boot profile counts as permission to upgrade.
            boolean upgradeAllowed = bootProfile == null || !bootProfile.getObsoleteVersionUpgradeOccurred();
            boolean activated = getActivationStatus2().equals(ActivationState.ACTIVATED);
            // Starting at true means the default polls are also scheduled when the upgrade is
            // skipped; only a ClientUpgradeError turns this off.
            boolean performPostUpgrade = true;
            if (activated && upgradeAllowed &&
                (userStateChecker.isDeviceSecure() || userStateChecker.isFileEncrypted())) {
                try {
                    ClientUpgrader clientUpgrader =
                        new ClientUpgrader(container.getDb(),
                            container.getAppManager(),
                            container.getJobScheduler(),
                            container.getPlatformManager(),
                            container.getProfileManager(),
                            container.getAuthHelper(),
                            container.getCacheStorageFactory(),
                            container.getFotaRestrictionsHandler(),
                            container.getNotificationHelper(),
                            container.getApnSyncManager(),
                            container.getProfileRegistry());
                    // A true return means the upgrade changed something that requires the service
                    // container to be rebuilt before further use.
                    boolean recreateServiceContainer = clientUpgrader.checkForUpdate();
                    if (recreateServiceContainer) {
                        ServiceContainer.reinitialize();
                    }
                    performPostUpgrade = true;
                } catch (ClientUpgradeError e) {
                    logger.log(ReportLogger.ERROR, ClientUpgradeJob.class,
                        "Error upgrading client when running job [" + getJobName() + "] ",
                        e);
                    // After a failed upgrade, the default polls are not scheduled.
                    performPostUpgrade = false;
                }
            } else {
                if (canRetryLater(activated, userStateChecker)) {
                    LOG.log(ReportLogger.INFO, ClientUpgradeJob.class,
                        "Unable to perform upgrade at this time. Rescheduling upgrade job");
                    JobRequest payload = new JobRequest(JobType.CLIENT_UPGRADE_JOB);
                    // 15 * 1000 * 60 = 900000 ms, which is 15 minutes.
                    jobScheduler.scheduleJob(payload, 15*1000L * 60);
                }
            }

            if (performPostUpgrade) {
                jobScheduler.scheduleDefaultPolls();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            LOG.log(ReportLogger.VERBOSE, ClientUpgradeJob.class, "Upgrade Job opening condition variable");
            // Reopening here, whatever the outcome, releases the gate closed in awaitUnblocked.
            Job.jobGate.open();
        }
    }

    @Override
    protected String getJobName() {
        return "ClientUpgradeJob";
    }
}
