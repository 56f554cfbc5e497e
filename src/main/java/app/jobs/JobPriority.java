package app.jobs;

/**
 * The priorities of JobScheduler jobs
 *
 */
public enum JobPriority {
    /**
     * Smaller numbers are more urgent: URGENT is 1, LOW is 4.
     */
    LOW(4),
    NORMAL(3),
    HIGH(2),
    URGENT(1);

    private final int jobPriority;

    JobPriority(int jobPriority) {
        this.jobPriority = jobPriority;
    }

    /**
     * @return The JobScheduler priority of the job
     */
    public int getJobPriority() {
        return this.jobPriority;
    }
}
