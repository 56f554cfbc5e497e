package scheduling;

/**
 * Scheduling priority a request may carry (apiclient.Request); no caller sets one yet, so no levels are named.
 */
public enum Priority {
}
