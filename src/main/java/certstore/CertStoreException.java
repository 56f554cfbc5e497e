package certstore;

import com.garrobex.emalib.util.ErrorCode;

import z.EmaException;

/**
 * A certificate could not be stored in or read from the credential store while enrolling.
 */
@SuppressWarnings("serial")
public class CertStoreException extends EmaException {
    public CertStoreException(String message) {
        super(ErrorCode.UNKNOWN_ERROR, message);
    }

    public CertStoreException(ErrorCode code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
