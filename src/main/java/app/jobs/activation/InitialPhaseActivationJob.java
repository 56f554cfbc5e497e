/*
 * Runs the secure step of an activation as a job that returns a result bundle. computeResult
 * records whether an activation was already in process and sets the process mark. It then calls
 * buildResult, which reads the optional "ExtraData" bundle and "ResultReceiver" from the intent's
 * extras and passes them to the secure call of a new enrollment executor. Unlike the enroll call
 * in ActivationInsideContainerJob, the completion handler is not passed on here.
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
import android.os.Bundle;
import android.os.ResultReceiver;

public class InitialPhaseActivationJob extends ResultJob {
    private final Intent intent;

    public InitialPhaseActivationJob(final Intent intent,
                                         final Job.CompletionHandler completionHandler,
                                         final JobPriority priority) {
        super(intent, completionHandler, priority);
        this.intent = intent;
    }

    private Bundle buildResult() throws ActivationException, EnrollmentException {
        final Bundle extraData = null != intent.getExtras() ? intent.getExtras().getBundle("ExtraData") : null;
        ResultReceiver receiver = null;
        // The receiver is read only when the key exists, so absent extras or an absent key leave
        // it null.
        if (null != intent.getExtras() && intent.getExtras().containsKey("ResultReceiver")) {
            receiver = PlatformCompat.getResultReceiver(intent.getExtras());
        }
        return ServiceContainer.getInstance().createEnrollmentExecutor()
                .secure(receiver, extraData);
    }

    @Override
    protected boolean canRun() {
        // The job may run only while isActivationAllowed(false) returns true.
        return isActivationAllowed(false);
    }

    @Override
    protected Bundle computeResult() throws ActivationException, EnrollmentException {
        boolean isSuccess = false;
        try {
            // The flag is reset only when no activation was in process before; if buildResult throws
            // after a true result, the flag stays set.
            isSuccess = Enrollment.isActivationInProcess();
            new Enrollment().setActivationProcessMark(true);
            return buildResult();
        } finally {
            // Example: if no activation was in process, isActivationInProcess returns false and
            // the mark is set to true. This block then clears the mark again, whether buildResult
            // returned or threw.
            if (!isSuccess) {
                new Enrollment().setActivationProcessMark(false);
            }
        }
    }

    @Override
    protected String getJobName() {
        return "InitialPhaseActivationJob";
    }
}
