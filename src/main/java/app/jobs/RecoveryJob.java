/*
 * Runs only when canRun finds no failed upgrade and an ACTIVATED state, and its execute writes a
 * single info log line.
 */
package app.jobs;

import org.apache.commons.lang.builder.HashCodeBuilder;

import state.ActivationState;

import logging.ReportLogger;

/**
 * Recovery job; runs only on an activated, unblocked device and only logs.
 */
public class RecoveryJob extends Job {

	@Override
	protected boolean canRun() {
		return !hasFailedUpgrade() && getActivationStatus2().equals(ActivationState.ACTIVATED);
	}

	/**
	 * All instances are equal and share one hash taken from the job name, so any two RecoveryJob
	 * objects count as duplicates in hash-based collections.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof RecoveryJob);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(getJobName())
				.toHashCode();
	}

	public RecoveryJob(CompletionHandler onCompletionHandler, JobPriority priority) {
		super(onCompletionHandler, priority);
	}

	@Override
	protected void execute() {
		logger.log(ReportLogger.infoLevel, RecoveryJob.class, "Recovery job: no content");
	}

	@Override
	protected String getJobName() {
		return "RecoveryJob";
	}
}
