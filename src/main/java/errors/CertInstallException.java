package errors;

/**
 * A certificate of a profile could not be installed or removed; a kind of credential store failure.
 */
public class CertInstallException extends certstore.CertStoreException {
    public CertInstallException(String message) {
        super(message);
    }

    public CertInstallException(String message, Throwable cause) {
        super(com.garrobex.emalib.util.ErrorCode.UNKNOWN_ERROR, message, cause);
    }

    public CertInstallException(com.garrobex.emalib.util.ErrorCode code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
