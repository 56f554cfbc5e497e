/*
 * On device unlock, marks the credential store READY. Only on a transition from another state does
 * it schedule SCEP reconciliation and a cert store state poll. All instances are equal and share
 * one hash, so at most one survives deduplication by equality.
 */
package app.jobs;

import org.apache.commons.lang.builder.HashCodeBuilder;

import app.ServiceContainer;

import com.garrobex.ema.service.platform.common.certificate.CredentialStore;

import logging.ReportLogger;

public class UserPresentJob extends Job {
    private static final ReportLogger LOGGER = ReportLogger.getInstance();

    public UserPresentJob(CompletionHandler completionHandler, JobPriority priority) {
        super(completionHandler, priority);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserPresentJob;
    }

    @Override
    public int hashCode() {
        // The hash is built from the constant job name, so it matches equals for every instance.
        return new HashCodeBuilder().append(getJobName()).toHashCode();
    }

    @Override
    protected void execute() {
        LOGGER.log(ReportLogger.infoLevel, UserPresentJob.class, "UserPresent - device unlocked");

        CredentialStore credentialStore = ServiceContainer.getInstance().getPlatformManager().getCredentialStore();
        // The old state must be read before setState, otherwise the check below would always see
        // READY and never schedule the follow-up polls.
        CredentialStore.State oldState = credentialStore.getState(false);

        // Set unconditionally, so a second unlock while already READY schedules nothing.
        credentialStore.setState(CredentialStore.State.READY);

        if (oldState != CredentialStore.State.READY) {
            LOGGER.log(ReportLogger.infoLevel, UserPresentJob.class, "UserPresentJob job triggering SCEP Reconciliation & cert store state polling.");

            // The credential store just became ready: reconcile SCEP and poll the cert store state.
            jobScheduler.schedulePoll(JobType.SCEP_RECONCILIATION);
            jobScheduler.schedulePoll(JobType.CERT_STORE_STATE_POLL);

        }
    }

    @Override
    protected String getJobName() {
        return "UserPresentJob";
    }
}
