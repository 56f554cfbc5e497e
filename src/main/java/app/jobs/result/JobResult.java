package app.jobs.result;

/**
 * How a job's run ended, as reported to its completion handler.
 */
public enum JobResult {
    UNKNOWN,
    FINISHED,
    SKIPPED,
    ERROR
}
