package app.execution;

/**
 * Thrown when a job that reports to a result receiver fails.
 */
public class JobException extends Exception {
}
