package app.jobs;

import compliance.ComplianceHandler;

/**
 * Checks the compliance rules on every poll and enforces the strictest action of a rule that is
 * not met. The next poll comes when the compliance handler says a rule can next change.
 */
public class CheckCompliancePollJob extends PollJob {

    private final ComplianceHandler complianceHandler;

    public CheckCompliancePollJob(ComplianceHandler complianceHandler, CompletionHandler completionHandler,
                                  JobPriority priority) {
        super(JobType.CHECK_FOR_COMPLIANCE_POLL, completionHandler, priority);
        this.complianceHandler = complianceHandler;
    }

    @Override
    protected boolean shouldContinue() {
        return complianceHandler.checkCompliance();
    }

    @Override
    protected long getPollIntervalMillis() {
        return (long) (complianceHandler.getPollTimeoutSeconds() * 1000);
    }

    @Override
    protected String getJobName() {
        return "CheckCompliancePollJob";
    }
}
