package app.jobs;

import android.content.Intent;
import app.ServiceContainer;
import com.garrobex.ema.service.core.utils.UnmanageReason;
import dispatch.JobDispatcher;

/**
 * The work profile was removed: unmanages the device unless the profile still exists.
 */
public class ProfileRemovedJob extends Job {
    private final boolean profileExists;

    public ProfileRemovedJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
        profileExists = intent.getBooleanExtra("admin.target.user.exists", false);
    }

    @Override
    protected boolean canRun() {
        // Android tells the parent user's client, as of the profile's addition (ManagedProfileAddedJob): no activation
        // state is required there.
        return !hasFailedUpgrade();
    }

    @Override
    protected void execute() {
        if (!profileExists) {
            JobDispatcher.getInstance().unmanageDevice(ServiceContainer.getInstance().getContext(), false,
                    UnmanageReason.PROFILE_REMOVAL);
        }
    }

    @Override
    protected String getJobName() {
        return "ProfileRemovedJob";
    }
}
