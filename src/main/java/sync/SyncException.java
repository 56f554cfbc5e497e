package sync;

/**
 * Thrown when syncing state with the server fails.
 */
public class SyncException extends Exception {
}
