/*
 * Carries out the device-level results of a compliance violation. It wipes the device, untrusts or
 * re-trusts it by disabling or re-enabling the workspace for the compliance reason, and unmanages
 * it. Wiping goes through the platform restriction manager, and unmanaging goes through the
 * unmanager. Trust changes go through the workspace manager and are skipped until normal mode is
 * done. An EmaException during a wipe or a trust change is logged rather than rethrown.
 */
package compliance;

import unmanage.Unmanager;

import app.jobs.JobScheduler;

import com.garrobex.ema.service.core.applications.WorkspaceManager;
import com.garrobex.ema.service.core.utils.UnmanageReason;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ErrorCode;

import misabex.MisaBexApplier;

import app.upgrade.EmaServiceInitializer;

import activation.FactoryResetProtectionHandler;

import features.UnmanageTracker;

import z.EmaException;

import logging.ReportLogger;

/**
 * Class that enforces different compliance actions such as wiping, untrusting and unmanaging the device.
 */
public class EnforcementActions {

    private static final ReportLogger LOG = ReportLogger.getInstance();

    private final MisaBexApplier workspaceControl;
    private final FactoryResetProtectionHandler deviceControl;
    private final JobScheduler jobScheduler;
    private final PlatformManager platformManager;
    private final Db db;
    /**
     * Used only for its normal-mode check, which gates trust changes.
     */
    private final EmaServiceInitializer directBootState;
    private final WorkspaceManager workspaceManager;
    private final Unmanager unmanager;

    public EnforcementActions(final Db db, final JobScheduler jobScheduler,
                              PlatformManager pMngr, EmaServiceInitializer initializer,
                              MisaBexApplier workspaceControl, FactoryResetProtectionHandler deviceControl,
                              WorkspaceManager workspaceManager, Unmanager unmanager) {
        this.db = db;
        this.jobScheduler = jobScheduler;
        this.workspaceControl = workspaceControl;
        this.deviceControl = deviceControl;
        this.platformManager = pMngr;
        this.directBootState = initializer;
        this.workspaceManager = workspaceManager;
        this.unmanager = unmanager;
    }

    /**
     * Pending jobs are cancelled before anything else so none run during the wipe. If an
     * EmaException is thrown, it is logged and setIsWiping(false) is still called.
     */
    public void wipeDevice(boolean removeEmaProfiles, String wipeReason) {
        LOG.log(ReportLogger.infoLevel, EnforcementActions.class, "wiping device");
        try {
            BDMIUtils.setIsWiping(true);
            jobScheduler.cancelAllPolls();
            // With removeEmaProfiles, the activation is reset for the current management mode and
            // the unmanage is recorded as a compliance violation before the wipe starts.
            if (removeEmaProfiles) {
                unmanager.resetActivation(db.getManagementMode());
                UnmanageTracker.record(UnmanageReason.COMPLIANCE_VIOLATION);
            }

            boolean wipeExternalStorage = false;
            boolean wipeRpProtection = false;
            // External storage and reset protection are wiped only in the AFW_WORK_SPACE_ONLY and
            // AFW_FULL_CONTROL modes (compared ignoring case), and then only as those handlers
            // decide; every other mode passes false for both.
            if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(db.getManagementMode()) ||
                    "AFW_FULL_CONTROL".equalsIgnoreCase(db.getManagementMode())) {
                wipeExternalStorage = workspaceControl.shouldWipeExternalStorage();
                wipeRpProtection = deviceControl.shouldRemoveResetProtection();
            }

            platformManager.getRestrictionManager().wipeDevice(wipeExternalStorage, wipeRpProtection, true, wipeReason);
            BDMIUtils.setIsWiping(false);
        } catch (EmaException e) {
            LOG.log(ReportLogger.errorLevel, EnforcementActions.class, "failed to execute compliance rule: Wipe-Device. Reason-> " + e.getMessage());
            BDMIUtils.setIsWiping(false);
        }
    }

    /**
     * Disables the workspace with the compliance reason; does nothing before normal mode is done.
     */
    public void untrustDevice() {
        LOG.log(ReportLogger.infoLevel, EnforcementActions.class, "Untrusting device");
        if (!directBootState.isNormalModeDone()) {
            LOG.log(ReportLogger.infoLevel, EnforcementActions.class,"Device untrusting is not supported in direct boot");
            return;
        }

        try {
            workspaceManager.disableWorkspace(WorkspaceManager.DisableReason.COMPLIANCE);
        } catch (EmaException e) {
            // A not-supported error is ignored without logging; any other EmaException is logged
            // and not rethrown.
            if (e.errorCode != ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED) {
                LOG.log(ReportLogger.errorLevel, EnforcementActions.class, "Unable to disable workspace. Untrust compliance action failed", e);
            }
        }
    }

    /**
     * Removes the compliance disable reason that untrustDevice adds, with the same normal-mode
     * gate and error handling as untrustDevice.
     */
    public void trustDevice() {
        LOG.log(ReportLogger.infoLevel, EnforcementActions.class, "Trusting device");
        if (!directBootState.isNormalModeDone()) {
            LOG.log(ReportLogger.infoLevel, EnforcementActions.class,"Device trusting is not supported in direct boot.");
            return;
        }

        try {
            workspaceManager.removeDisableReason(WorkspaceManager.DisableReason.COMPLIANCE);
        } catch (EmaException e) {
            if (e.errorCode != ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED) {
                LOG.log(ReportLogger.errorLevel, EnforcementActions.class, "Unable to enable workspace. Trust action failed", e);
            }
        }
    }

    /**
     * keepEmaData is inverted for the unmanager's second argument; the other arguments are fixed,
     * and the reason is always COMPLIANCE_VIOLATION.
     */
    public void unmanageOutOfCompliance(boolean keepEmaData, String alertMessage) {
        LOG.log(ReportLogger.infoLevel, EnforcementActions.class, "Device unmanage reason: Device out of compliance");
        unmanager.unmanage(true, !keepEmaData, false, UnmanageReason.COMPLIANCE_VIOLATION, alertMessage);
    }
}
