/*
 * Runs an enrollment as a job that returns a result bundle. computeResult sets the activation
 * process mark, then buildResult reads the optional "ExtraData" bundle and "ResultReceiver" from
 * the intent's extras. It passes both, with the completion handler, to the enroll call of a newly
 * created enrollment executor, and the bundle it returns becomes the job result. The intent is
 * also kept in a field so buildResult can read its extras when the job runs.
 */
package app.jobs.activation;

import util.PlatformCompat;

import app.ServiceContainer;
import app.config.ActivationException;
import core.EnrollmentException;
import com.garrobex.ema.service.core.enrollment.Enrollment;
import app.jobs.Job;
import app.jobs.JobPriority;
import app.jobs.ResultJob;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

public class ActivationInsideContainerJob extends ResultJob {
    private final Intent intent;

    public ActivationInsideContainerJob(final Intent intent,
                                        final Job.CompletionHandler completionHandler,
                                        final JobPriority priority) {
        super(intent, completionHandler, priority);
        this.intent = intent;
    }

    private Bundle buildResult() throws ActivationException, EnrollmentException {
        final Bundle extras = intent.getExtras();
        // extraData is null when the intent has no extras or no "ExtraData" entry, and enroll
        // receives that null unchanged.
        final Bundle extraData = null == extras ? null : extras.getBundle("ExtraData");
        ResultReceiver receiver;
        // the typed getParcelable overload exists from API 33 on
        if (null == extras) {
            receiver = null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            receiver = intent.getExtras().getParcelable("ResultReceiver", ResultReceiver.class);
        } else {
            receiver = (ResultReceiver) PlatformCompat.getParcelable(intent.getExtras(), "ResultReceiver");
        }
        // Whatever was read above, the receiver becomes null unless the "ResultReceiver" key is
        // present, so a missing key always gives a null receiver.
        if (null == intent.getExtras() || !intent.getExtras().containsKey("ResultReceiver")) {
            receiver = null;
        }
        return ServiceContainer.getInstance().createEnrollmentExecutor()
                .enroll(receiver, extraData, completionHandler);
    }

    @Override
    protected boolean canRun() {
        // The job runs only while the device is not activated.
        return isActivationAllowed(false);
    }

    @Override
    protected Bundle computeResult() throws ActivationException, EnrollmentException {
        // The mark is set before enrolling and never cleared in this class, so it stays set
        // whether enroll returns or throws.
        new Enrollment().setActivationProcessMark(true);
        return buildResult();
    }

    @Override
    protected String getJobName() {
        return "ActivationInsideContainerJob";
    }
}
