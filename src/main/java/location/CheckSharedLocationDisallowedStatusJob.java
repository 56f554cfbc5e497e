package location;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserManager;
import app.ServiceContainer;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;
import app.jobs.ResultJob;

/**
 * Personal side: tells whether sharing location is disallowed for the user.
 */
public class CheckSharedLocationDisallowedStatusJob extends ResultJob {

    public CheckSharedLocationDisallowedStatusJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(intent, handler, priority);
    }

    @Override
    protected Bundle computeResult() {
        final Bundle result = new Bundle();
        final UserManager userManager = (UserManager) ServiceContainer.getInstance().getContext().getSystemService(Context.USER_SERVICE);
        result.putBoolean("shared.location.disallowed.status", userManager.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION));
        return result;
    }

    @Override
    protected String getJobName() {
        return "CheckSharedLocationDisallowedStatusJob";
    }
}
