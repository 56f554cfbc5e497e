package command;

/**
 * Thrown when a command a job runs fails.
 */
public class CommandException extends Exception {
}
