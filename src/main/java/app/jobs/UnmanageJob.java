/*
 * Unmanages an activated device using the reason, message and three flags carried by the launching
 * intent, all read once at construction. Execute opens the completion handler's gate before the
 * unmanage call and closes it in a finally block, even if the call throws.
 */
package app.jobs;

import android.content.Intent;
import android.os.Build;

import com.garrobex.ema.service.core.utils.UnmanageMessage;
import com.garrobex.ema.service.core.utils.UnmanageReason;

import com.brarovia.mobilefusion.client.R;

import app.ServiceContainer;

import util.PlatformCompat;

import state.ActivationState;

public class UnmanageJob extends Job {

	private final boolean redirectExtra;
	private final boolean commandReceivedExtra;
	private final boolean goneReceivedExtra;
	private final UnmanageReason reason;
	private final UnmanageMessage unmanageMessage;

	public UnmanageJob(Intent intent, CompletionHandler onCompletionHandler,
                       JobPriority priority) {
		super(onCompletionHandler, priority);

        // These extras are read as strings, so only the text "true", in any case, gives true. A
        // missing extra, or one stored as an actual boolean, gives false.
        this.redirectExtra = Boolean.parseBoolean(intent.getStringExtra("redirect_extra"));
        this.commandReceivedExtra = Boolean.parseBoolean(intent.getStringExtra("command_received_extra"));
        this.goneReceivedExtra = Boolean.parseBoolean(intent.getStringExtra("gone_received_store"));
        // From Android 13 (TIRAMISU) the type-checked getters are used; older releases go through
        // PlatformCompat and a cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A missing extra leaves the field null, and that null is passed to the unmanage call.
            this.reason = intent.getSerializableExtra("unmamage_reason", UnmanageReason.class);
            this.unmanageMessage = intent.getParcelableExtra("unmamage_message", UnmanageMessage.class);
        } else {
            this.reason = (UnmanageReason) PlatformCompat.getSerializableExtra(intent, "unmamage_reason");
            this.unmanageMessage = (UnmanageMessage) PlatformCompat.getParcelableExtra(intent, "unmamage_message");
        }
	}

    @Override
    protected boolean canRun() {
        return !hasFailedUpgrade() && getActivationStatus2().equals(ActivationState.ACTIVATED);
    }

	@Override
	protected void execute() {
		try {
			completionHandler.checkGate(true, R.string.service_notification_title);
			// The null argument and the completion handler are passed straight through to the
			// unmanage call.
			ServiceContainer.getInstance().createActivationCoordinator().unmanageDetailed(redirectExtra, commandReceivedExtra, goneReceivedExtra, reason, unmanageMessage, null, completionHandler);
		} finally{
			completionHandler.checkGate(false, R.string.service_notification_title);
		}
	}

	@Override
	protected String getJobName() {
		return "UnmanageJob";
	}
}
