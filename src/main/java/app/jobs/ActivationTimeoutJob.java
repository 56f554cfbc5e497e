/*
 * Enforces an activation deadline. When run, it reads the stored activation state, and if the
 * device is not yet ACTIVATED while the app is device or profile owner, it requests a device wipe.
 * canRun turns the job into a no-op after a failed upgrade. A wipe failure is logged and does not
 * propagate.
 */
package app.jobs;

import android.os.Bundle;

import app.device2.TimeUnits;
import state.ActivationState;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.PlatformManager;

import z.EmaException;
import logging.ReportLogger;

public class ActivationTimeoutJob extends Job {
    /**
     * 30 seconds, that is 30000 ms. Nothing in this class reads it, so any delay is applied by
     * whatever code uses the constant.
     */
    public static final long TIMEOUT_MILLIS = TimeUnits.secondsToMillis(30L);

    private final ReportLogger timeoutLogger = ReportLogger.getInstance();
    private final Db db;
    private final PlatformManager platformManager;

    public ActivationTimeoutJob(CompletionHandler completionHandler, JobPriority priority,
                                Db db, PlatformManager platformManager) {
        super(completionHandler, priority);
        this.db = db;
        this.platformManager = platformManager;
    }

    @Override
    protected boolean canRun() {
        // After a failed upgrade the job reports it cannot run, so no activation check or wipe
        // happens.
        return !hasFailedUpgrade();
    }

    @Override
    protected void execute() {
        final DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        final ActivationState activationState = directBootProfile.getActivationStatus();

        // Both conditions must hold. An unactivated device where the app is not device or profile
        // owner is left alone.
        if (!ActivationState.ACTIVATED.equals(activationState) && !platformManager.isNotDeviceOrProfileOwner()) {
            timeoutLogger.log(ReportLogger.infoLevel, ActivationTimeoutJob.class, "Activation not complete after timeout");

            try {
                // Called with the flags false, false, true and a reason string. An EmaException is
                // caught and logged at error level instead of being rethrown.
                platformManager.getRestrictionManager().wipeDevice(false, false, true, "Activation Timed Out");
            } catch (EmaException e) {
                timeoutLogger.logWithThrowable(ReportLogger.errorLevel, ActivationTimeoutJob.class, "Unable to wipe device", e);

                Bundle result = new Bundle();
                result.putString("EMAErrorDescription", e.getMessage());

            }
        }
    }

    @Override
    protected String getJobName() {
        return "ActivationTimeoutJob";
    }
}
