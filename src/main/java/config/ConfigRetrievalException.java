package config;

/**
 * A configuration document could not be retrieved from the management server.
 */
public class ConfigRetrievalException extends Exception {
}
