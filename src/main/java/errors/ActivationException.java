package errors;

/**
 * Activation data (keys, certificates) could not be set up or restored.
 */
public class ActivationException extends Exception {

    public ActivationException(String message) {
        super(message);
    }
}
