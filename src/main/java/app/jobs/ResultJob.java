/*
 * Base for jobs that report a Bundle to a caller's ResultReceiver taken from the launching intent.
 * Subclasses supply computeResult, and execute runs it and sends the bundle with code 0. On any
 * Throwable, execute sends an error bundle carrying an ErrorCode value, then rethrows as
 * ActivationException. While computeResult runs, subclasses can also send progress (code -1) and
 * lock-task state (code -2) through the same receiver. Without a receiver every send is skipped,
 * but the computation and the rethrow still happen.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import util.PlatformCompat;

import app.device2.ConfigurationException;
import app.exceptions.DeviceException;
import app.device2.DeviceStateException;
import app.device2.InvalidParameterException2;
import app.device2.InvalidPasswordException;
import app.device2.NetworkException;
import app.device2.ServerErrorException;
import app.device2.ServiceException;

import com.garrobex.ema.service.platform.common.pim.PimException;
import com.garrobex.emalib.util.CredentialException;
import com.garrobex.emalib.util.ErrorCode;

import app.gateway.GatewayException;

import app.config.ActivationException;

import appmanager.ApplicationException;

import app.smartcredential.SmartCredentialException;

import logging.ReportLogger;

public abstract class ResultJob extends Job {

    private final ResultReceiver mResultReceiver;

    public ResultJob(Intent intent, CompletionHandler onCompletionHandler, JobPriority priority) {
        super(onCompletionHandler, priority);
        // The receiver is read once here. An intent with no extras, or without the
        // "ResultReceiver" key, leaves it null, which turns every later send into a no-op.
        mResultReceiver = (intent.getExtras() != null) && intent.getExtras().containsKey("ResultReceiver") ? PlatformCompat.getResultReceiver(intent.getExtras()) : null;
    }

    /**
     * A null return is sent as is with code 0, so receivers must accept a null bundle on success.
     */
    protected abstract Bundle computeResult() throws InvalidParameterException2, InvalidPasswordException, ConfigurationException, app.exceptions.DeviceException, DeviceStateException, NetworkException, PimException, CredentialException, GatewayException, ApplicationException, SmartCredentialException, com.garrobex.emalib.util.MdmException, ServiceException;

    /**
     * Only ServiceException and ServerErrorException supply their own error code, internal message
     * and arguments. Anything else, including runtime exceptions, is reported as UNKNOWN_ERROR
     * with its getMessage text and no arguments.
     */
    private void sendErrorResult(final Throwable t) {
        logger.log(ReportLogger.infoLevel, this.getClass(), "sendErrorResult: ", t);

        if (mResultReceiver != null) {
            Bundle result = new Bundle();
            ErrorCode errorCode;
            if (t instanceof ServiceException) {
                ServiceException exception = (ServiceException) t;
                result.putString("EMAErrorDescription", exception.internalMessage);
                result.putStringArray("ErrorArguments", exception.args);
                errorCode = exception.errorCode;
            } else if (t instanceof ServerErrorException) {
                ServerErrorException exception = (ServerErrorException) t;
                result.putString("EMAErrorDescription", exception.internalMessage);
                result.putStringArray("ErrorArguments", exception.args);
                errorCode = exception.errorCode;
            } else {
                result.putString("EMAErrorDescription", t.getMessage());
                errorCode = ErrorCode.UNKNOWN_ERROR;
            }

            mResultReceiver.send(errorCode.getValue(), result);
        }
    }

    protected void sendProgress(final String progressDescription) {
        if (mResultReceiver != null) {
            Bundle progress = new Bundle();
            progress.putString("ProgressDescription", progressDescription);
            // Code -1 marks progress, distinct from the 0 success code and the -2 lock-task
            // message, so a receiver can tell them apart.
            mResultReceiver.send(-1, progress);
        }
    }

    protected void sendLockTaskState(final boolean isEnabled) {
        if (mResultReceiver != null) {
            Bundle lockTaskState = new Bundle();
            lockTaskState.putBoolean("LockTaskEnabled", isEnabled);
            mResultReceiver.send(-2, lockTaskState);
        }
    }

	@Override
	protected void execute() throws ActivationException {
		try {
            Bundle result = computeResult();

            if (mResultReceiver != null) {
                mResultReceiver.send(0, result);
            }
        } catch (Throwable t) {
            sendErrorResult(t);
            // The error is sent before the rethrow, so the caller hears of the failure while the
            // job itself still fails. The original throwable is kept as the cause, with an empty
            // argument array.
            throw new ActivationException(t.getMessage(), new String[]{}, t);
        }
	}
}
