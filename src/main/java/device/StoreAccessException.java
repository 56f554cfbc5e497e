package device;

/**
 * The certificate store behind an installer could not be reached.
 */
@SuppressWarnings("serial")
public class StoreAccessException extends Exception {
    public StoreAccessException(String message) {
        super(message);
    }
}
