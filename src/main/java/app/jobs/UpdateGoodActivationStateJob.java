/*
 * Reads an isWiped flag and an optional GoodStateListener from the intent extras and hands them to
 * the Good Dynamics activation handler. It acts only when the handler reports a change. The action
 * then depends on the direct-boot management type: the two AFW types lead to a device wipe, and
 * anything else to a quick unmanage.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

import com.garrobex.ema.event.GoodStateListener;
import com.garrobex.ema.service.core.utils.UnmanageReason;

import z.EmaException;

import logging.ReportLogger;

/**
 * Updates the Good activation state and, if it changed, wipes or unmanages the device
 * depending on the GD state.
 */
public class UpdateGoodActivationStateJob extends Job {

    protected ReportLogger logger =  ReportLogger.getInstance();
    private final Intent intent;

	public UpdateGoodActivationStateJob(final Intent intent, CompletionHandler onCompletionHandler,
                                        JobPriority priority) {
		super(onCompletionHandler, priority);
        this.intent = intent;
	}

    /**
     * The type is compared case-insensitively; a null or any other type takes the unmanage branch.
     */
    private void applyGdState() throws EmaException {
        final String state = ServiceContainer.getInstance().getDb().getDirectBootManagementType();
        if ("AFW_FULL_CONTROL".equalsIgnoreCase(state)
                || "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(state)) {
            logger.log(ReportLogger.infoLevel, UpdateGoodActivationStateJob.class,"Device wipe reason: GD state is wiped");

            // Whether Good Dynamics is enabled and whether device admin is active are read now and
            // passed to the wipe as its first two flags.
            final boolean isConsiderGoodRemoval = ServiceContainer.getInstance().getGoodDynamicsActivation().isDynamicsEnabled();
            final boolean isAcquiringDevAdmin = ServiceContainer.getInstance().getPlatformManager().isAdminActive();
            ServiceContainer.getInstance().getPlatformManager().getRestrictionManager().wipeDevice(isConsiderGoodRemoval, isAcquiringDevAdmin, true, null);
        } else {
            logger.log(ReportLogger.infoLevel, UpdateGoodActivationStateJob.class,"Device unmanage reason: GD state is wiped");
            ServiceContainer.getInstance().createActivationCoordinator().unmanageQuick(false, false, false, UnmanageReason.GD_STATE_WIPED);
        }
    }

    @Override
	protected void execute() throws EmaException {
        final Bundle extras = intent.getExtras();
        final boolean isWiped;
        GoodStateListener callback = null;
        // Null or empty extras give isWiped false and no callback; a bundle without the "isWiped"
        // key also gives false.
        if (extras != null && !extras.isEmpty()) {
            isWiped = extras.getBoolean("isWiped");
            // The "callback" extra must be a GoodStateListener or absent, or the cast throws.
            callback = (GoodStateListener) extras.get("callback");
        } else {
            isWiped = false;
        }

        // If this returns false, the job ends without wiping or unmanaging.
        final boolean isUpdated = ServiceContainer.getInstance().getGoodDynamicsActivation().handleDynamicsStateChange(isWiped, callback, false);
        if (isUpdated) {
            applyGdState();
		}
	}

    @Override
    protected String getJobName() {
        return "UpdateGoodActivationStateJob";
    }
}
