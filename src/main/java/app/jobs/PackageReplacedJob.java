/*
 * Handles a replaced package by picking one follow-up action from three inputs: the stored
 * direct-boot management type, the enrolment profile's personal-DPC flag, and whether the package
 * is the client itself. The constructor takes the database and managers from ServiceContainer
 * once, and execute reads the stored state on each run. The branches are tested in order:
 * full-control device owner, then personal DPC, then the client itself, then any other app. Only
 * the last branch refreshes per-app data and schedules a device-info poll.
 */
package app.jobs;

import app.config.ConfigException;
import android.content.Intent;

import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.platform.PlatformManager;

import activation.KioskModeManager;

import app.ServiceContainer;

import app.execution.JobException;

import logging.ReportLogger;

public class PackageReplacedJob extends Job {
    private final Db db;
    private final ApplicationStateManager applicationManager;
    private final KioskModeManager kioskModeManager;
    private final PlatformManager platformManager;
    private final Intent intent;

    public PackageReplacedJob(final Intent intent,
            final Job.CompletionHandler callback,
            final JobPriority priority) {
        super(callback, priority);
        this.intent = intent;
        final ServiceContainer serviceContainer = ServiceContainer.getInstance();
        db = serviceContainer.getDb();
        applicationManager = serviceContainer.getAppManager();
        kioskModeManager = serviceContainer.getKioskModeManager();
        platformManager = serviceContainer.getPlatformManager();
    }

    /**
     * Returns true unconditionally, so this job applies no mode restriction of its own.
     */
    @Override
    protected boolean isModeAllowed() {
        return true;
    }

    @Override
    protected void execute() throws ConfigException {
        String state = db.getDirectBootManagementType();
        // The profile is only read when the full-control device-owner branch is not taken, and it
        // is cast to EnrolProfile without a check.
        EnrolProfile enrolProfile = (EnrolProfile) db.loadProfile(DbEnum.ENROL_DATA);

        // The replaced package is taken from the intent data unless the intent flags the client itself
        boolean isMainApp = intent.getBooleanExtra("bes.client.application", false);
        // When the extra is true, the intent data is never read, so such intents need no data URI.
        String packageName = "com.brarovia.mobilefusion.client";
        if (!isMainApp) {
            // For a package URI such as "package:com.example.app", the scheme-specific part is
            // "com.example.app".
            packageName = intent.getData().getSchemeSpecificPart();
            isMainApp = "com.brarovia.mobilefusion.client".equals(packageName);
        }

        // Putting the constant first means a null state fails this test without throwing.
        if ("AFW_FULL_CONTROL".equals(state) && platformManager.isDeviceOwner()) {
            applicationManager.notifyProfileOwnerAppsChanged();
        } else if (enrolProfile.getIsPersonalDpc()) {
            // With personal DPC and no stored state, only an upgrade of the client itself is acted
            // on, and other packages are ignored. A non-null state only logs a warning.
            if (state == null) {
                if (isMainApp) {
                    applicationManager.handlePersonalDpcUpgrade();
                }
            } else {
                ReportLogger.getInstance().log(ReportLogger.WARNING, PackageReplacedJob.class,
                        "Abnormal state of the database detected. " + state);
            }
        } else if (isMainApp) {
            // Outside full-control and personal-DPC setups, a client update only refreshes the
            // client info and schedules no poll.
            applicationManager.updateBesClientInfo();
        } else {
            // Home shortcuts and the app profile are updated for the specific package before the
            // device-info poll is scheduled.
            kioskModeManager.updateHomeShortcuts(packageName);
            applicationManager.refreshAppProfile(packageName);
            jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);
            ReportLogger.getInstance().log(ReportLogger.INFO, PackageReplacedJob.class,
                    "PACKAGE_REPLACED detected. App " + packageName + " was updated");
        }
    }

    @Override
    protected String getJobName() {
        return "PackageReplacedJob";
    }
}
