/*
 * Sends each job's outcome to an optional ResultReceiver. Subclasses supply buildResult. execute
 * sends the bundle with result code 0, and on any Throwable sends an error bundle, then rethrows
 * as UemServiceActionException. A skipped job sends code -2 with an empty bundle. With a null
 * receiver nothing is sent, but failures are still rethrown.
 */
package app.jobs;

import android.os.Bundle;
import android.os.ResultReceiver;

import app.config.UemServiceActionException;
import app.exceptions.DeviceException;
import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

import logging.ReportLogger;

import app.execution.JobException;

/**
 * Abstract class which allows jobs to conduct service calls which return a result to the calling activity.
 * Errors are also passed back to the calling activity.
 */
public abstract class ResultReceiverJob extends Job {
    /**
     * This may be null, and each send is guarded against that.
     */
    private final ResultReceiver receiver;

    protected ResultReceiverJob(ResultReceiver receiver, CompletionHandler handler, JobPriority priority) {
        super(handler, priority);
        this.receiver = receiver;
    }

    /**
     * Returns the results of the job as a bundle.
     *
     * @throws JobException if there's an error running the job
     */
    protected abstract Bundle buildResult() throws JobException, UemServiceActionException, ServiceException;

    @Override
    protected void execute() throws UemServiceActionException {
        try {
            final Bundle bundle = buildResult();
            if (receiver != null) {
                // Result code 0 marks success.
                receiver.send(0, bundle);
            }
        } catch (Throwable e) {
            sendErrorResult(e);
            throw new UemServiceActionException(e.getMessage());
        }
    }

    private void sendErrorResult(Throwable e) {
        logger.log(ReportLogger.INFO, getClass(), "sendErrorResult: ", e);

        if (receiver != null) {
            //send the error result
            Bundle errorBundle = new Bundle();
            // Any other Throwable keeps UNKNOWN_ERROR and only sets a description from its
            // message.
            ErrorCode errorCode = ErrorCode.UNKNOWN_ERROR;
            // ServiceException and DeviceException both fill the description, arguments and error
            // code string, and their own error code becomes the result code sent.
            if (e instanceof ServiceException) {
                ServiceException ex = (ServiceException)e;
                errorBundle.putString("EMAErrorDescription", ex.internalMessage);
                errorBundle.putStringArray("ErrorArguments", ex.args);
                errorBundle.putString("ErrorCodeValue", ex.errorCode.getErrorValue());
                errorCode = ex.errorCode;
            } else if (e instanceof DeviceException) {
                DeviceException ex = (DeviceException)e;
                errorBundle.putString("EMAErrorDescription", ex.message);
                errorBundle.putStringArray("ErrorArguments", ex.args);
                errorBundle.putString("ErrorCodeValue", ex.errorCode.getErrorValue());
                errorCode = ex.errorCode;
            } else {
                errorBundle.putString("EMAErrorDescription", e.getMessage());
            }

            // The result code is the numeric value of the chosen ErrorCode, so the caller can tell
            // error kinds apart without reading the bundle.
            receiver.send(errorCode.getValue(), errorBundle);
        }
    }

    @Override
    protected void onSkipped() {
        if (receiver != null) {
            Bundle bundle = new Bundle();
            // -2 marks a skipped job, distinct from 0 for success and from the error code values.
            receiver.send(-2, bundle);
        }
    }
}
