/*
 * Answers a request with the device serial number, read from the platform device info, as one
 * Bundle entry.
 */
package serial.jobs;

import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobPriority;
import app.jobs.ResultJob;

import android.content.Intent;
import android.os.Bundle;

public class GetSerialNumberJob extends ResultJob {

    public GetSerialNumberJob(final Intent request, final Job.CompletionHandler callback, final JobPriority priority) {
        super(request, callback, priority);
    }

    @Override
    protected Bundle computeResult() {
        final String serialNumber = ServiceContainer.getInstance().getPlatformManager().getDeviceInfo().getSerialNumber();

        final Bundle bundle = new Bundle();
        // Stored under "SERIAL_NUMBER_EXTRA" exactly as returned, so a null serial yields a null
        // entry.
        bundle.putString("SERIAL_NUMBER_EXTRA", serialNumber);

        return bundle;
    }

    @Override
    protected String getJobName() {
        return "GetSerialNumberPersonalJob";
    }
}
