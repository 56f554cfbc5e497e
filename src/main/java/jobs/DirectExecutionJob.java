package jobs;

/**
 * Marks a job that EmaServiceFacade runs at once on the parallel queue, bypassing the serial one.
 */
public interface DirectExecutionJob {
}
