/*
 * Handles the removal of an app package. On a full-control device owner it only notifies the
 * profile-owner side that apps changed; otherwise it drops the removed app's state, schedules a
 * device info poll and updates home shortcuts. Its collaborators are fetched from ServiceContainer
 * once, when the job is built.
 */
package app.jobs;

import android.content.Intent;

import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.platform.PlatformManager;

import activation.KioskModeManager;
import app.ServiceContainer;
import logging.ReportLogger;

@SuppressWarnings("unused")
public class PackageRemovedJob extends Job {
    private final ApplicationStateManager applications;
    private final Intent intent;
    private final KioskModeManager appStateStore;
    private final PlatformManager platformManager;
    private final Db db;

    public PackageRemovedJob(final Intent intent, CompletionHandler jobCallback, JobPriority priority) {
        super(jobCallback, priority);

        ServiceContainer serviceContainer = ServiceContainer.getInstance();
        applications = serviceContainer.getAppManager();
        appStateStore = serviceContainer.getKioskModeManager();
        platformManager = serviceContainer.getPlatformManager();
        db = serviceContainer.getDb();

        this.intent = intent;
    }

    @Override
    protected boolean isModeAllowed() {
        return true;
    }

    @Override
    protected void execute() {

        // A null profileType simply fails the equals check below and takes the else branch.
        String profileType = db.getDirectBootManagementType();
        // The intent must carry data: for "package:com.example.app" the scheme-specific part is
        // "com.example.app". A null data URI throws here, before either branch runs.
        String packageName = intent.getData().getSchemeSpecificPart();

        // On the full-control device owner (the personal side) the work side is told that personal
        // apps changed. The per-package removal, device info poll, log line and state cleanup below
        // run only in the other case.
        if ("AFW_FULL_CONTROL".equals(profileType) && platformManager.isDeviceOwner()) {
            applications.notifyProfileOwnerAppsChanged();
        } else {
            applications.onAppRemovalRequested(packageName);

            //schedule a device info poll
            jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);
            logger.log(ReportLogger.infoLevel, PackageRemovedJob.class, "PACKAGE_REMOVED detected. App " + packageName + " was removed");
            appStateStore.updateHomeShortcuts(packageName);
        }
    }

    @Override
    protected String getJobName() {
        return "PackageRemovedJob";
    }
}
