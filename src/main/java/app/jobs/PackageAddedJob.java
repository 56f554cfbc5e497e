/*
 * Reacts to a package-install intent in one of three ways, chosen by device mode and enrolment
 * data. On a full-control device owner, it notifies the work profile and runs compliance hiding.
 * On a personal DPC, it only handles an upgrade of one client package. Otherwise, it applies the
 * app's profile, runs compliance hiding and, on a first install, schedules a device-info poll,
 * updates kiosk shortcuts and reapplies policy. In every AFW-managed mode, it then calls
 * grantAllAliases. Service references are captured once, in the constructor, from
 * ServiceContainer.
 */
package app.jobs;

import android.content.Intent;
import android.net.Uri;

import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.pim.PimException;
import com.garrobex.emalib.util.ApplicationInstallStatus;
import com.garrobex.emalib.util.ManagementModes;

import misabex.MisaBexApplier;

import activation.KioskModeManager;

import app.ServiceContainer;
import app.credentials.CertAccessManager;
import compliance.ComplianceHandler;
import provisioning.ProvisioningException;
import securestorage.StorageException;
import appmanager.ApplicationException;
import z.EmaException;
import policy.PolicyException;
import app.config.ConfigException;
import logging.ReportLogger;

public class PackageAddedJob extends Job
{
    private final ApplicationStateManager applications;
    private final CertAccessManager appInstaller;
    private final KioskModeManager kioskManager;
    private final ComplianceHandler complianceHandler;
    private final PlatformManager platformManager;
    private final MisaBexApplier misaBexApplier;
    private final Db db;

    private final Intent intent;

    public PackageAddedJob(Intent intent, CompletionHandler handler, JobPriority jobInfo)
    {
        super(handler, jobInfo);

        ServiceContainer services = ServiceContainer.getInstance();
        applications = services.getAppManager();
        appInstaller = services.getProfileRegistry();
        kioskManager = services.getKioskModeManager();
        complianceHandler = services.getCommandHelper();
        platformManager = services.getPlatformManager();
        misaBexApplier = services.getPolicyApplier();
        db = services.getDb();

        this.intent = intent;

    }

    /**
     * Lets the job run in AFW full control even before the personal side is disabled; the
     * failed-upgrade, activation and policy checks still apply.
     */
    @Override
    protected boolean isModeAllowed() {
        return true;
    }

    @Override
    protected void execute()
        throws PimException, ProvisioningException, StorageException, ApplicationException, EmaException, PolicyException, ConfigException
    {
        String deviceMode = db.getDirectBootManagementType();

        // The package name is the URI's scheme-specific part: "package:com.example.app" yields
        // "com.example.app". The URI must not be null here, since it is dereferenced without a
        // check.
        final Uri uri = intent.getData();
        final String pkg = uri.getSchemeSpecificPart();

        EnrolProfile enrolData = (EnrolProfile) db.loadProfile(DbEnum.ENROL_DATA);

        // The full-control device owner (the personal side beside the work profile) takes a shorter
        // path: tell the work side that personal apps changed and run compliance, without profile
        // recording or the follow-up steps.
        if ("AFW_FULL_CONTROL".equals(deviceMode)
                && platformManager.isDeviceOwner()) {

            // Work Profile
            applications.notifyProfileOwnerAppsChanged();
            complianceHandler.hideBlacklistedApp(pkg);

        } else {

            if (enrolData.getIsPersonalDpc())
            {
                // A personal DPC with a non-null mode is treated as an abnormal database state and
                // is only logged.
                if (deviceMode == null)
                {
                    // Only the one client package named here triggers the upgrade path; any other
                    // package is ignored in this branch.
                    if ("com.brarovia.mobilefusion.client".equals(pkg))
                    {
                        applications.handlePersonalDpcUpgrade();
                    }
                }
                else
                {
                    logger.log(ReportLogger.warningLevel, PackageAddedJob.class, "Abnormal state of the database detected. " + deviceMode);
                }
            }
            else
            {
                ApplicationProfile profile = applications.getApplicationProfile(pkg);
                // The status is captured before the profile is applied, so the check reflects the
                // state before this event.
                final boolean wasInstalled = profile.getStatus() == ApplicationInstallStatus.INSTALLED;

                applications.applyAppProfile(profile);

                complianceHandler.hideBlacklistedApp(pkg);

                // A first install triggers the follow-up steps: refreshing device info, updating
                // kiosk home shortcuts for the package, and reapplying policy. A package already
                // marked INSTALLED stops after compliance hiding.
                if (!wasInstalled)
                {
                    jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);

                    logger.log(ReportLogger.infoLevel, PackageAddedJob.class, "PACKAGE_ADDED detected. App " + pkg + " was added");
                    kioskManager.updateHomeShortcuts(pkg);
                    misaBexApplier.reapplyMisaBex();
                }
                else
                {
                    logger.log(ReportLogger.infoLevel, PackageAddedJob.class,
                        "Package already marked as added, no need to continue processing the job");
                }
            }
        }

        // Runs after every branch above, including the device-owner one, whenever the mode is
        // AFW-managed.
        if (ManagementModes.isAfwManaged(deviceMode)) {
            appInstaller.grantAllAliases();
        }
        
    }

    @Override
    protected String getJobName()
    {
        return "PackageAddedJob";
    }
}
