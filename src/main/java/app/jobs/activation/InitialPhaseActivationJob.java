package app.jobs.activation;

import util.PlatformCompat;

import app.ServiceContainer;
import app.config.ActivationException;
import app.jobs.Job;
import app.jobs.JobPriority;
import app.jobs.ResultJob;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Job that starts the initial activation phase once ready, passing an optional receiver and extra
 * data.
 */
public class InitialPhaseActivationJob extends ResultJob {
    private final Intent intent;

    public InitialPhaseActivationJob(final Intent intent,
                                         final Job.CompletionHandler completionHandler,
                                         final JobPriority priority) {
        super(intent, completionHandler, priority);
        this.intent = intent;
    }

    private Bundle buildResult() throws ActivationException {
        final Bundle extraData = intent.getExtras().getBundle("ExtraData");
        ResultReceiver receiver = null;
        // The receiver is looked up only when its key is present, so an absent one stays null.
        if (null != intent.getExtras() && intent.getExtras().containsKey("ResultReceiver")) {
            receiver = PlatformCompat.getResultReceiver(intent.getExtras());
        }
        return ServiceContainer.getInstance().getActivationManager()
                .startInitialActivation(receiver, extraData);
    }

    @Override
    protected boolean shouldDefer() {
        return !isReady();
    }

    @Override
    protected Bundle runJob() throws ActivationException {
        boolean isSuccess = false;
        try {
            // The flag is reset only when setInProgress(true) reports false; if buildResult throws
            // after a true result, the flag stays set.
            isSuccess = setInProgress(true);
            return buildResult();
        } finally {
            if (!isSuccess) {
                setInProgress(false);
            }
        }
    }

    @Override
    protected String getJobName() {
        return "InitialPhaseActivationJob";
    }
}
