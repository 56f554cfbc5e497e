/*
 * Handles a push-message intent for a two-factor request. execute logs the intent and stops with a
 * warning when the extras bundle is null or empty; otherwise it hands the bundle to handlePayload.
 * handlePayload requires "dA" to parse as 0 or 1 and "to" to parse as a positive integer, and only
 * then passes the whole bundle, unchanged, to the notification helper's auth-request handler. No
 * canRun override exists here, so the base Job checks for mode, activation and policy decide
 * whether it runs.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;
import logging.ReportLogger;

public class Bb2faFcmPokeJob extends Job
{
    protected final ReportLogger logger = ReportLogger.getInstance();

    private final Intent intent;

    public Bb2faFcmPokeJob(Intent intent, CompletionHandler handler, JobPriority jobInfo)
    {
        super(handler, jobInfo);
        this.intent = intent;
    }

    @Override
    protected void execute()
    {
        logger.log(ReportLogger.infoLevel, Bb2faFcmPokeJob.class,
                "BB2FA - FCM intent: " + intent.toString());

        Bundle payload = intent.getExtras();

        if (payload == null || payload.isEmpty())
        {
            logger.log(ReportLogger.warningLevel, Bb2faFcmPokeJob.class,
                    "BB2FA - Payload is empty, nothing to process");
            return;
        }

        logger.log(ReportLogger.verboseLevel, Bb2faFcmPokeJob.class,
                "BB2FA - Payload: " + payload);

        handlePayload(payload);
    }

    @Override
    protected String getJobName()
    {
        return "Bb2faFcmPokeJob";
    }

    private void handlePayload(Bundle payload)
    {
        // A missing "dA" leaves deviceAuthType at 0 but is still rejected by the null test below.
        // "2" or "-1" parse but fall outside 0..1, and "x" throws NumberFormatException; each of
        // these ends with the same warning and return.
        String deviceAuthTypeStr = payload.getString("dA");
        int deviceAuthType = 0;
        try
        {
            if (deviceAuthTypeStr != null)
                deviceAuthType = Integer.parseInt(deviceAuthTypeStr);
            
            if (deviceAuthTypeStr == null || deviceAuthType > 1 || deviceAuthType < 0)
            {
                logger.log(ReportLogger.warningLevel, Bb2faFcmPokeJob.class,
                        "BB2FA - Device auth type value is not valid: " + deviceAuthTypeStr);
                return;
            }
        }
        catch (NumberFormatException e)
        {
            logger.log(ReportLogger.warningLevel, Bb2faFcmPokeJob.class,
                    "BB2FA - Device auth type value is not valid: " + deviceAuthTypeStr);
            return;
        }

        String timeoutStr = payload.getString("to");
        int timeout = 0;
        try
        {
            // A missing "to" leaves timeout at 0, which the <= 0 test rejects; "30" passes, while
            // "0" and "-5" do not.
            if (timeoutStr != null)
                timeout = Integer.parseInt(timeoutStr);

            if (timeout <= 0)
            {
                logger.log(ReportLogger.warningLevel, Bb2faFcmPokeJob.class,
                        "BB2FA - Timeout value is not valid: " + timeoutStr);
                return;
            }
        }
        catch (NumberFormatException e)
        {
            logger.log(ReportLogger.warningLevel, Bb2faFcmPokeJob.class,
                    "BB2FA - Timeout value is not valid: " + timeoutStr);
            return;
        }

        // Reached only when both fields have passed validation; the helper receives the original
        // bundle, not the parsed values.
        ServiceContainer services = ServiceContainer.getInstance();
        services.getNotificationHelper().onBB2faAuthRequest(payload);
    }
}
