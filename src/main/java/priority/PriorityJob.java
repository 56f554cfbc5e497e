package priority;

/**
 * Marks a job that EmaServiceFacade hands to the high-priority (logging) queue instead of the
 * serial one.
 */
public interface PriorityJob {
}
