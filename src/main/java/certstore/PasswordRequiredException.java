package certstore;

/**
 * The credential store is locked until the user enters the workspace password.
 */
@SuppressWarnings("serial")
public class PasswordRequiredException extends CertStoreException {
    public PasswordRequiredException(String message) {
        super(message);
    }
}
