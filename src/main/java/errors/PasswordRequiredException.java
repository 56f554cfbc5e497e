package errors;

/**
 * The certificate store needs the user's password before it can be used; a certificate install
 * failure the caller answers with a password notice.
 */
public class PasswordRequiredException extends CertInstallException {
    public PasswordRequiredException(String message) {
        super(message);
    }
}
