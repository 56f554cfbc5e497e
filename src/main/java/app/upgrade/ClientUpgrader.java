/*
 * Runs the client's upgrade steps at startup unless the device is in AFW full-control mode.
 * checkForUpdate reads the stored client version from the misc-data profile and runs four upgrade
 * tasks in three rounds, reinitializing the service container between the first and second if the
 * first round did any work. If any task reports work, it records version 100. It then runs OS
 * post-upgrade handling and schedules follow-up jobs for a Knox license or for work-space-only
 * mode. A stored version below 94 marks an obsolete upgrade instead and throws ClientUpgradeError.
 */
package app.upgrade;

import app.ServiceContainer;

import app.jobs.JobFactory;
import app.jobs.JobRequest;
import app.jobs.JobScheduler;
import app.jobs.JobType;

import securestorage.StorageFactory;

import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import notifications.NotificationHelper;

import apn.ApnSyncManager;

import app.credentials.CertAccessManager;
import app.credentials.CertificateInstaller;

import activation.PasswordTokenHandler;

import firmware.FirmwareHandler;

import logging.ReportLogger;

public class ClientUpgrader
{
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;
    private final JobScheduler jobScheduler;
    private final PlatformManager platformManager;
    private final PasswordTokenHandler passwordTokenHandler;
    private final StorageFactory storageFactory;
    /**
     * Used only to show the notification when the stored version is too old to upgrade from.
     */
    private final NotificationHelper obsoleteHandler;

    /**
     * Built once here from the shared dependencies and run after the upgrade tasks on every check
     * that is not in full-control mode.
     */
    private final OsUpgradeHandler postUpgradeTasks;

    public ClientUpgrader(Db db, ApplicationStateManager appStateManager, JobScheduler jobScheduler,
                          PlatformManager platformManager, CertificateInstaller certificateInstaller,
                          PasswordTokenHandler passwordTokenHandler, StorageFactory storageFactory,
                          FirmwareHandler firmwareHandler, NotificationHelper notificationHelper,
                          ApnSyncManager apnSyncManager, CertAccessManager certAccessManager)
    {
        this.db = db;
        this.jobScheduler = jobScheduler;
        this.platformManager = platformManager;
        this.passwordTokenHandler = passwordTokenHandler;
        this.storageFactory = storageFactory;
        obsoleteHandler = notificationHelper;

        postUpgradeTasks = new OsUpgradeHandler(db, certificateInstaller, appStateManager, platformManager,
                firmwareHandler, passwordTokenHandler, storageFactory, apnSyncManager, certAccessManager, jobScheduler);
    }

    /**
     * Always stores the fixed version string "100"; oldVersion only goes into the log message.
     */
    private void updateClientVersion(int oldVersion)
    {
        MiscDataProfile profile = (MiscDataProfile)db.getProfile(DbEnum.MISC_DATA);
        profile.setClientVersion(Integer.toString(100));
        db.saveProfile(profile);
        logger.log(ReportLogger.infoLevel, ClientUpgrader.class, "Client upgraded from version " + oldVersion + " to 100");
    }

    /**
     * A null or non-numeric value makes Integer.parseInt throw NumberFormatException, so it falls
     * back to 0. For example, "abc" gives 0, which applyUpgradeTasks then treats as an obsolete
     * version below 94.
     */
    private int parseVersion(String rawVersion)
    {
        int version = 0;

        try
        {
            version = Integer.parseInt(rawVersion);
        }
        catch(NumberFormatException ex)
        {
            // Do nothing
        }

        return version;
    }

    private boolean applyUpgradeTasks() throws ClientUpgradeError
    {
        MiscDataProfile profile = (MiscDataProfile)db.getProfile(DbEnum.MISC_DATA);
        int clientVersion = parseVersion(profile.getClientVersion());

        logger.log(ReportLogger.debugLevel, ClientUpgrader.class, "Apply upgrade tasks from version " + clientVersion);

        if(clientVersion >= 94)
        {
            MisaBexReapplyTask misaBexReapplyTask = new MisaBexReapplyTask(db, jobScheduler);
            KnoxUsbDebugTask knoxUsbDebugTask = new KnoxUsbDebugTask(db, jobScheduler);
            AutoAcceptLocationTask autoAcceptLocationTask = new AutoAcceptLocationTask(db);
            CertificateRefreshTask certificateRefreshTask = new CertificateRefreshTask(storageFactory, passwordTokenHandler);

            // The non-short-circuit | calls every task even after one returns true. With || the
            // later tasks in the round would be skipped.
            boolean upgradeExecuted = misaBexReapplyTask.execute(clientVersion) |
                    knoxUsbDebugTask.isEnabled(clientVersion) | autoAcceptLocationTask.execute(clientVersion) |
                    certificateRefreshTask.execute(clientVersion);

            // The container is reinitialized only when the first round changed something, so the
            // second round sees the refreshed services.
            if(upgradeExecuted)
            {
                ServiceContainer.reinitialize();
            }

            // Runs after any reinitialize; |= keeps a true from the first round.
            upgradeExecuted |= misaBexReapplyTask.isEnabled(clientVersion) |
                    knoxUsbDebugTask.executeDebugRestore(clientVersion) |
                    autoAcceptLocationTask.executePostReinit(clientVersion) |
                    certificateRefreshTask.executePostReinit(clientVersion);

            upgradeExecuted |= misaBexReapplyTask.executeFinal(clientVersion) |
                    knoxUsbDebugTask.executeFinal(clientVersion) | autoAcceptLocationTask.isCustomized(clientVersion) |
                    certificateRefreshTask.isCustomized(clientVersion);

            // For example, at version 95, if only the certificate task returns true in the third
            // round, the flag is true, version 100 is saved and the method returns true.
            if(upgradeExecuted)
            {
                updateClientVersion(clientVersion);
                return true;
            }
            else
            {
                logger.log(ReportLogger.infoLevel, ClientUpgrader.class,
                        "No client upgrade tasks to execute for existing client " + clientVersion);
            }
        }
        else
        {
            // Reached for any version below 94, including the 0 from an unparseable or missing
            // value.
            DirectBootProfile bootProfile = (DirectBootProfile)db.getProfile(DbEnum.DIRECT_BOOT_DATA);
            bootProfile.setObsoleteVersionUpgradeOccurred(true);
            db.saveProfile(bootProfile);

            obsoleteHandler.showObsoleteUpgradeNotification();

            // Throwing stops checkForUpdate before post-upgrade handling and job scheduling, since
            // the error propagates to its caller.
            throw new ClientUpgradeError("Failed to upgrade client to old version being obsolete", new String[0]);
        }

        return false;
    }

    // returns true if client is being upgraded
    public boolean checkForUpdate() throws ClientUpgradeError
    {
        logger.log(ReportLogger.infoLevel, ClientUpgrader.class, "Checking for client update");
        // The literal-first equalsIgnoreCase returns false for a null management mode, and
        // supportsAfw is checked before the mode is read.
        boolean isAfwFullControl = platformManager.supportsAfw() && "AFW_FULL_CONTROL"
                .equalsIgnoreCase(db.getManagementMode());

        if(!isAfwFullControl)
        {
            boolean clientUpgraded = applyUpgradeTasks();
            // Runs whether or not any task did work, but not when applyUpgradeTasks threw.
            postUpgradeTasks.runPostUpgrade();

            // findProfile may return null here, and a missing profile is treated as having no Knox
            // license.
            DirectBootProfile bootProfile = (DirectBootProfile)db.findProfile(DbEnum.DIRECT_BOOT_DATA);
            KnoxLicenseKeyType knoxLicenseType = (bootProfile != null) ? bootProfile.getKnoxLicenseType() :
                    KnoxLicenseKeyType.none;

            // If we have a KNOX key, schedule a job to update to KPE license
            if(knoxLicenseType != KnoxLicenseKeyType.none)
            {
                logger.log(ReportLogger.debugLevel, ClientUpgrader.class,
                        "Schedule job to check if we need to upgrade KNOX license to use new KPE licenses");
                jobScheduler.scheduleJob(JobFactory.createKnoxLicenseUpgradeJob());
            }

            // In work-space-only mode, schedule a job to check whether kiosk mode should be enabled
            if("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(db.getManagementMode()))
            {
                logger.log(ReportLogger.debugLevel, ClientUpgrader.class,
                        "Schedule job to check if kiosk mode should be enabled");
                JobRequest kioskFixPayload = new JobRequest(JobType.APPLY_KIOSK_MODE);
                jobScheduler.scheduleJob(kioskFixPayload);
            }

            // Reports only whether the upgrade tasks did work; scheduling jobs does not affect the
            // result.
            return clientUpgraded;
        }

        // Full-control devices skip every upgrade step and report no upgrade.
        return false;
    }
}
