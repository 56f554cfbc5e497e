package jobs;

/**
 * Marks a connection job that EmaServiceFacade runs at once on the parallel queue, bypassing the
 * serial one.
 */
public interface ConnectionFactory {
}
