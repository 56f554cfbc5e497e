/*
 * Job that asks the app manager to resume interrupted downloads. Every instance equals every
 * other, so anything that deduplicates jobs by equality keeps at most one.
 */
package app.jobs;

import org.apache.commons.lang.builder.HashCodeBuilder;

import app.ServiceContainer;

/**
 * Resumes paused app downloads.
 */
public class AppsResumeDownloadJob extends Job {

    public AppsResumeDownloadJob(CompletionHandler completionHandler, JobPriority priority) {
        super(completionHandler, priority);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppsResumeDownloadJob;
    }

    @Override
    public int hashCode() {
        // The hash is built from the constant job name, so all instances hash alike, consistent
        // with equals.
        return new HashCodeBuilder().append(getJobName()).toHashCode();
    }

    @Override
    protected void execute() {
        ServiceContainer.getInstance().getAppManager().resumeInterruptedDownloads();
    }

    @Override
    protected String getJobName() {
        return "AppsResumeDownloadJob";
    }
}
