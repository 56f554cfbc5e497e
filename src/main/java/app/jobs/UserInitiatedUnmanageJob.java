/*
 * Job run when the user asks to stop device management, allowed only on an activated device with
 * no failed upgrade. On an AFW_FULL_CONTROL device running Android 11 or later it records the
 * reason and wipes the device. Otherwise it closes the job gate and starts a detailed unmanage
 * through a new activation coordinator, passing the user's message and this job's completion
 * handler. The gate is reopened in finally whether either path returns or throws.
 */
package app.jobs;

import android.content.Intent;
import android.os.Build;

import com.garrobex.ema.service.core.utils.UnmanageMessage;
import com.garrobex.ema.service.core.utils.UnmanageReason;
import com.garrobex.ema.service.persistence.Db;

import app.ServiceContainer;
import state.ActivationState;
import util.PlatformCompat;
import z.EmaException;
import features.UnmanageTracker;

public class UserInitiatedUnmanageJob extends Job {
    private final UnmanageMessage unmanageMessage;

    public UserInitiatedUnmanageJob(Intent intent, CompletionHandler completionHandler,
                                    JobPriority priority) {
        super(completionHandler, priority);
        // API 33 and higher use the typed getter. Older releases fall back to PlatformCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The key, spelled as it stands, must match the sender's key exactly, or the message
            // is null.
            unmanageMessage = intent.getParcelableExtra("unmamage_message", UnmanageMessage.class);
        } else {
            unmanageMessage = (UnmanageMessage) PlatformCompat.getParcelableExtra(intent, "unmamage_message");
        }
    }

    @Override
    protected boolean canRun() {
        return !hasFailedUpgrade() && getActivationStatus2().equals(ActivationState.ACTIVATED);
    }

    @Override
    protected void execute() throws EmaException {
        final Db db = ServiceContainer.getInstance().getDb();
        try {
            // equalsIgnoreCase on the literal accepts any letter case, and a null management type
            // falls through to the unmanage branch.
            if ("AFW_FULL_CONTROL".equalsIgnoreCase(db.getDirectBootManagementType())
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                UnmanageTracker.record(UnmanageReason.DEACTIVATION_BY_USER);
                boolean isDeviceOwner = ServiceContainer.getInstance().getPlatformManager().isDeviceOwner();
                // retainData takes whatever shouldRemoveResetProtection returns.
                boolean retainData = ServiceContainer.getInstance().getFactoryResetProtectionHandler().shouldRemoveResetProtection();
                ServiceContainer.getInstance().getPlatformManager().getRestrictionManager().
                        wipeDevice(isDeviceOwner, retainData, true, null);
            } else {
                // The gate is closed only on this path, around the unmanage call that receives the
                // completion handler.
                jobGate.close();
                ServiceContainer.getInstance().createActivationCoordinator().unmanageDetailed(true,
                        false, false, UnmanageReason.DEACTIVATION_BY_USER, unmanageMessage, null, completionHandler);
            }
        } finally {
            // This runs on both paths, including the wipe path where the gate was never closed
            // here.
            jobGate.open();
        }
    }

    @Override
    protected String getJobName() {
        return "UserInitiatedUnmanageJob";
    }
}
