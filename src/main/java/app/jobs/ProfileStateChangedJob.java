package app.jobs;

import android.content.Intent;
import app.ServiceContainer;

/**
 * The work profile was turned on or off: its disabled notice is shown or cleared.
 */
public class ProfileStateChangedJob extends Job {
    private final ServiceContainer container;
    private final boolean enabled;

    public ProfileStateChangedJob(final ServiceContainer container, final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
        this.container = container;
        enabled = intent.getBooleanExtra("admin.target.user.enabled", false);
    }

    @Override
    protected boolean canRun() {
        // Android tells the parent user's client, as of the profile's addition (ManagedProfileAddedJob): no activation
        // state is required there.
        return !hasFailedUpgrade();
    }

    @Override
    protected void execute() {
        container.getNotificationHelper().onWorkProfileChanged(enabled);
    }

    @Override
    protected String getJobName() {
        return "ProfileStateChangedJob";
    }
}
