/*
 * Returns device log entries of the type named in the request's "logging.type" extra, under the
 * same "logging.items" key that the removal job reads.
 */
package logging.jobs;

import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobPriority;
import app.jobs.ResultJob;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class RequestDeviceLoggingEventJob extends ResultJob {

    private final String type;

    public RequestDeviceLoggingEventJob(final Intent request, final Job.CompletionHandler callback, final JobPriority priority) {
        super(request, callback, priority);
        this.type = request.getStringExtra("logging.type");
    }

    @Override
    protected Bundle computeResult() {
        final Bundle response = new Bundle();
        // Calling equalsIgnoreCase on the literal handles a null type: "Security" or "SECURITY"
        // goes to the security log forwarder, while any other value, including a missing type
        // (null), goes to the log helper with the type unchanged.
        final ArrayList<Bundle> logItems = "security".equalsIgnoreCase(type)
                ? ServiceContainer.getInstance().getSecurityLogForwarder().getSecurityLogBundles()
                : ServiceContainer.getInstance().getPlatformManager().getLogHelper().getLogItems(type);
        response.putParcelableArrayList("logging.items", logItems);
        return response;
    }

    @Override
    protected String getJobName() {
        return "RequestDeviceLoggingEventJob";
    }
}
