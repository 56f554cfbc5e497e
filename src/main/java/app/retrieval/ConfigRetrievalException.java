package app.retrieval;

/**
 * Thrown when the configuration cannot be retrieved.
 */
public class ConfigRetrievalException extends Exception {
}
