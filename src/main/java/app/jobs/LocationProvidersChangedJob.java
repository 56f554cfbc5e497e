/*
 * Reacts to a change in location providers. It re-evaluates location acceptance, refreshes
 * location if permitted, and schedules a device info poll.
 */
package app.jobs;

import org.apache.commons.lang.builder.HashCodeBuilder;

import app.ServiceContainer;

/**
 * This class is responsible to notify proxy helper that location providers have changed
 */
public class LocationProvidersChangedJob extends Job {

    public LocationProvidersChangedJob(CompletionHandler handler, JobPriority priority) {
        super(handler, priority);
    }

    @Override
    public boolean equals(Object obj) {
        // Any two instances are equal regardless of their handler or priority. hashCode hashes
        // only the fixed job name, so it stays consistent with this.
        return (obj instanceof LocationProvidersChangedJob);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(getJobName())
                .toHashCode();
    }

    @Override
    protected void execute() {
        ServiceContainer.getInstance().getLocationTracker().updateAcceptance();
        ServiceContainer.getInstance().getLocationTracker().refreshIfPermitted();
        // A DEVICE_INFO_POLL is queued after the tracker update, so the poll runs with the
        // refreshed location state.
        ServiceContainer.getInstance().getJobScheduler().scheduleJob(new JobRequest(JobType.DEVICE_INFO_POLL));
    }

    @Override
    protected String getJobName() {
        return "LocationProvidersChangedJob";
    }
}
