/*
 * Wipes the device using options read from the intent extras and reports the outcome through an
 * optional ResultReceiver. It sends 0 on success, the unknown-error code plus the exception
 * message under "EMAErrorDescription" on failure, and -2 from onSkipped. Because execute catches
 * the EmaException itself, the run still ends as FINISHED.
 */
package app.jobs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garrobex.emalib.util.ErrorCode;

import app.ServiceContainer;
import util.PlatformCompat;
import z.EmaException;
import logging.ReportLogger;

public class WipeDeviceJob extends Job
{
    private final boolean removeResetProtection;
    private final boolean wipeSdCard;
    private final boolean preserveDataPlan;
    private final ResultReceiver resultReceiver;

    public WipeDeviceJob(Intent intent, CompletionHandler handler, JobPriority jobInfo)
    {
        super(handler, jobInfo);
        // Missing extras default to keeping reset protection, leaving the SD card alone and
        // preserving the data plan.
        removeResetProtection = intent.getBooleanExtra("remove.reset.protection", false);
        wipeSdCard = intent.getBooleanExtra("wipe.sd.card", false);
        preserveDataPlan = intent.getBooleanExtra("preserve.data.plan", true);
        // API 33 and above uses the typed getParcelable; older releases go through PlatformCompat.
        // With no "ResultReceiver" extra, no result is ever sent.
        resultReceiver = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? (intent.getExtras() != null && intent.getExtras().containsKey("ResultReceiver")) ?
                intent.getExtras().getParcelable("ResultReceiver", ResultReceiver.class) : null :
                (intent.getExtras() != null && intent.getExtras().containsKey("ResultReceiver")) ?
                (ResultReceiver) PlatformCompat.getParcelable(intent.getExtras(),"ResultReceiver") : null;
    }

    /**
     * Only a failed upgrade blocks the wipe; the base class's mode, activation and policy checks
     * are bypassed.
     */
    @Override
    protected boolean canRun() {
        return !hasFailedUpgrade();
    }

    @Override
    protected void onSkipped()
    {
        super.onSkipped();
        if (resultReceiver != null)
        {
            Bundle result = new Bundle();

            resultReceiver.send(-2, result);
        }
    }

    @Override
    protected void execute()
    {
        try
        {
            ServiceContainer services = ServiceContainer.getInstance();
            services.getPlatformManager().getRestrictionManager().wipeDevice(wipeSdCard, removeResetProtection, preserveDataPlan, null);

            if (resultReceiver != null)
            {
                // Success is reported only after wipeDevice returns normally.
                resultReceiver.send(0, new Bundle());
            }
        }
        catch (EmaException result)
        {
            ReportLogger logger = ReportLogger.getInstance();
            logger.log(ReportLogger.errorLevel, WipeDeviceJob.class, "Unable to wipe device", result);

            Bundle errorResult = new Bundle();
            errorResult.putString("EMAErrorDescription", result.getMessage());

            if (resultReceiver != null)
            {
                resultReceiver.send(ErrorCode.UNKNOWN_ERROR.getValue(), errorResult);
            }
        }
    }

    @Override
    protected String getJobName() {
        return "WipeDeviceJob";
    }
}
