package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

/**
 * A GD credential profile changed: the certificate installer handles the change, and its answer
 * tells the receiver whether to show the smart credentials list.
 */
public class GdSmartCredentialProfileJob extends ResultJob {

    private final Intent changeIntent;

    public GdSmartCredentialProfileJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(intent, handler, priority);
        changeIntent = intent.getParcelableExtra("gd.smart.credential.change.intent");
    }

    @Override
    protected Bundle computeResult() {
        return ServiceContainer.getInstance().getProfileManager().handleCredentialChange(changeIntent);
    }

    @Override
    protected String getJobName() {
        return "GdSmartCredentialProfileJob";
    }
}
