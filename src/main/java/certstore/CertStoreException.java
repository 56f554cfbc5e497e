package certstore;

import com.garrobex.emalib.util.ErrorCode;

import keystore.KeyAccessException;

/**
 * A certificate could not be stored in or read from the credential store while enrolling.
 */
@SuppressWarnings("serial")
public class CertStoreException extends KeyAccessException {
    public CertStoreException(String message) {
        super(ErrorCode.UNKNOWN_ERROR, message, null);
    }

    public CertStoreException(ErrorCode code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
