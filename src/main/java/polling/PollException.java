package polling;

/**
 * Thrown by a poll job when it cannot tell whether to keep polling.
 */
public class PollException extends Exception {
}
