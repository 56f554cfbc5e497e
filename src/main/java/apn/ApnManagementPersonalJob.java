/*
 * Runs one APN operation, chosen by the "action" string extra of the job's intent, against the
 * platform's APN service, and returns a Bundle whose "outgoing.result" entry holds the outcome.
 * Remove takes an int array of ids and returns the ids the service hands back. Add and update take
 * an ApnDTO list and store the Bundle the service builds. The two override actions only toggle a
 * flag and add no result key, and any other action is logged as a warning with an empty Bundle
 * returned.
 */
package apn;

import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobPriority;

import util.PlatformCompat;

import app.jobs.ResultJob;

import logging.ReportLogger;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.garrobex.ema.service.platform.common.apn.ApnDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ApnManagementPersonalJob extends ResultJob
{
    /**
     * The intent is kept because computeResult reads its extras when the job runs, not at
     * construction.
     */
    private final Intent intent;

    public ApnManagementPersonalJob(Intent jobIntent, Job.CompletionHandler jobCallback, JobPriority jobPriority)
    {
        super(jobIntent, jobCallback, jobPriority);

        intent = jobIntent;
    }

    @Override
    protected String getJobName()
    {
        return "ApnManagementPersonalJob";
    }

    @Override
    protected Bundle computeResult()
    {
        Bundle jobResult = new Bundle();
        ApnManager apnManager = ServiceContainer.getInstance().getPlatformManager().getApnService();

        // A missing action becomes the empty string because a switch on a null String throws; the
        // empty string falls to default and is logged as "Invalid action: ".
        String actionServiceIntent = intent.getStringExtra("action");
        if (actionServiceIntent == null)
        {
            actionServiceIntent = "";
        }

        Bundle payloadOut;
        switch (actionServiceIntent)
        {
        case "action.remove":
        {
            int[] payloadIn = intent.getIntArrayExtra("incoming.parameter");
            if (payloadIn == null)
            {
                // dummy value
                jobResult.putIntArray("outgoing.result", new int[] {});
                return jobResult;
            }

            // For example {3, 7} is boxed to [3, 7] for removeApns, and the returned list is
            // unboxed back into an int array, so the result holds exactly what removeApns returns.
            List<Integer> removeList = Arrays.stream(payloadIn).boxed().collect(Collectors.toList());
            List<Integer> removedList = apnManager.removeApns(removeList);

            jobResult.putIntArray("outgoing.result",
                removedList.stream().mapToInt(Integer::intValue).toArray());

            return jobResult;
        }
        case "action.add":
            // From API 33 (TIRAMISU) the typed getParcelableArrayListExtra is used; older versions
            // go through PlatformCompat.
            ArrayList<ApnDTO> apnsAdd = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableArrayListExtra("incoming.parameter", ApnDTO.class)
                : PlatformCompat.getParcelableArrayListExtra(intent, "incoming.parameter");

            // A missing list skips the service and stores an empty Bundle, so the caller still
            // finds a Bundle under "outgoing.result".
            payloadOut = (apnsAdd == null) ? new Bundle() : apnManager.addApns(apnsAdd);
            jobResult.putBundle("outgoing.result", payloadOut);
            return jobResult;

        case "action.update":
            ArrayList<ApnDTO> apnsUpdate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableArrayListExtra("incoming.parameter", ApnDTO.class)
                : PlatformCompat.getParcelableArrayListExtra(intent, "incoming.parameter");

            // Update builds its result with buildApnRestoreBundle rather than a separate update
            // call, and a null list again yields an empty Bundle.
            payloadOut = (apnsUpdate == null) ? new Bundle() : apnManager.buildApnRestoreBundle(apnsUpdate);
            jobResult.putBundle("outgoing.result", payloadOut);
            return jobResult;

        // Neither override case puts anything in jobResult, so callers get an empty Bundle.
        case "action.enable.override.apn":
            apnManager.setOverrideApnsEnabled(true);
            return jobResult;

        case "action.disable.override.apn":
            apnManager.setOverrideApnsEnabled(false);
            return jobResult;

        default:
            ReportLogger.getInstance().log(ReportLogger.warningLevel, ApnManagementPersonalJob.class,
                "Invalid action: " + actionServiceIntent);
            return jobResult;

        }
    }
}
