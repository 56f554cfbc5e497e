package app.enrollment;

/**
 * Thrown when the client certificate for the profile owner is missing or invalid.
 */
public class ClientCertificateException extends Exception {

    public ClientCertificateException(String message) {
        super(message);
    }

    public ClientCertificateException(String message, Throwable cause) {
        super(message, cause);
    }
}
