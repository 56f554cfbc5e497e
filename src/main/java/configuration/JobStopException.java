package configuration;

/**
 * Thrown when a job has to stop before its work is done.
 */
public class JobStopException extends Exception {
}
