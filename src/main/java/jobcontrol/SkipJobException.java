package jobcontrol;

/**
 * Thrown by a job that decides not to do its work this time.
 */
public class SkipJobException extends Exception {
}
