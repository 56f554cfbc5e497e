/*
 * Job that puts the value of the Wi-Fi manager's getDeviceId into its result bundle under
 * "WifiMacAddress", read once per computeResult call.
 */
package wifi;

import app.ServiceContainer;

import app.jobs.Job;
import app.jobs.JobPriority;


import app.jobs.ResultJob;

import android.content.Intent;
import android.os.Bundle;

/**
 * Job that returns the Wi-Fi MAC address in its result bundle.
 */
public class GetWifiMacAddressJob extends ResultJob {

    public GetWifiMacAddressJob (Intent intent, Job.CompletionHandler callback, JobPriority priority) {
        super(intent, callback, priority);
    }

    @Override
    protected Bundle computeResult() {
        String macAddress = ServiceContainer.getInstance().getPlatformManager().getWifiManager().getDeviceId();

        Bundle bundle = new Bundle();
        // A null from getDeviceId is stored as a null string entry, not omitted.
        bundle.putString("WifiMacAddress", macAddress);

        return bundle;
    }

    @Override
    protected String getJobName() {
        return "GetWifiMacAddressPersonalJob";
    }
}
