package app.device2;

/**
 * Thrown when a configuration cannot be obtained.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
