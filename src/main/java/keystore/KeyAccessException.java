package keystore;

import com.garrobex.emalib.util.ErrorCode;

import z.EmaException;

/**
 * A key or certificate could not be read from its key store; the credential store's failures
 * (certstore.CertStoreException and below) are of this kind.
 */
public class KeyAccessException extends EmaException {
    public KeyAccessException(ErrorCode code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
