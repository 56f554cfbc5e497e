/*
 * Removes a caller-chosen set of device log entries. The constructor reads the entries, as
 * Bundles, from the request's "logging.items" extra, and computeResult hands that list unchanged
 * to the platform log helper and answers with an empty Bundle.
 */
package logging.jobs;

import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobPriority;
import app.jobs.ResultJob;
import util.PlatformCompat;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.List;

public final class RemoveDeviceLoggingEventJob extends ResultJob {

    private final List<Bundle> items;

    public RemoveDeviceLoggingEventJob(final Intent request, final Job.CompletionHandler callback, final JobPriority priority) {
        super(request, callback, priority);
        // From API 33 (TIRAMISU) the typed getParcelableArrayListExtra is used; older releases go
        // through PlatformCompat. Both read the same "logging.items" extra.
        this.items = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                     ? request.getParcelableArrayListExtra("logging.items", Bundle.class)
                     : PlatformCompat.getParcelableArrayListExtra(request, "logging.items");
    }

    @Override
    protected Bundle computeResult() {
        // A request without the extra gives a null list, which is passed on as is.
        ServiceContainer.getInstance().getPlatformManager().getLogHelper().removeLogItems(items);
        // The empty reply carries no data; the removal is the job's only effect.
        return new Bundle();
    }

    @Override
    protected String getJobName() {
        return "RemoveDeviceLoggingEventJob";
    }
}
