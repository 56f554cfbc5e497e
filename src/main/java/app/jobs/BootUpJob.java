package app.jobs;

import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import app.ServiceContainer;

import state.ActivationState;

import z.EmaException;

import logging.ReportLogger;

/**
 * Perform tasks when the device boots-up
 */
public class BootUpJob extends Job {

    private final ReportLogger logger = ReportLogger.getInstance();

    private final String payload;

    public BootUpJob(final CompletionHandler handler, final String payload, JobPriority jobPriority) {
        super(handler, jobPriority);
        this.payload = payload;
    }

    @Override
    protected boolean canRun() {
        // Runs whenever no failed upgrade happened, so a device mid-activation is handled too.
        return !hasFailedUpgrade();
    }

    @Override
    protected void execute() throws EmaException {

        ServiceContainer serviceContainer = ServiceContainer.getInstance();
        DirectBootProfile dbp = serviceContainer.getDb().findProfile(DbEnum.DIRECT_BOOT_DATA);

        // Runs before the corporate check, so the action check is made even when a wipe follows.
        // A missing profile also leads to it.
        if (dbp == null || dbp.getActivationStatus().equals(ActivationState.ACTIVATION_IN_PROGRESS)) {
            isActionAllowed(true, true);
        }
        // Check for corporate devices rebooted in mid activation
        if(serviceContainer.getPlatformManager().isCorporateOwned() && (dbp != null &&
            dbp.getActivationStatus().equals(ActivationState.ACTIVATION_IN_PROGRESS))){
            // A corporate-owned device found mid-activation is wiped instead of resuming. The dbp
            // null check keeps getActivationStatus off a null profile.
            logger.log(ReportLogger.infoLevel, BootUpJob.class, "Corporate device rebooted during " +
                "activation. Wiping device data.");
            serviceContainer.getPlatformManager().getRestrictionManager().wipeDevice(false,false,
                true, "Corporate Owned device rebooted mid-activation");
        }else if (dbp != null && dbp.getActivationStatus().equals(ActivationState.ACTIVATED)) {
            // Only an activated profile gets onBoot with the boot payload. A non-corporate device
            // mid-activation gets neither branch.
            ServiceContainer.getInstance().getActivationHelper().onBoot(payload);
        }

        logger.log(ReportLogger.infoLevel, BootUpJob.class, "BootUp job: Completed");

    }

    @Override
    protected String getJobName() {
        return "BootUpJob";
    }

}
