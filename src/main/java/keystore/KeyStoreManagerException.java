package keystore;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * A failure of the managed key store (keystore.KeyStoreManager): loading, reading or writing an entry.
 */
@SuppressWarnings("serial")
public class KeyStoreManagerException extends ServiceException {

    protected KeyStoreManagerException(ErrorCode code, String message, String[] args) {
        super(code, message, args);
    }

    protected KeyStoreManagerException(ErrorCode code, String message, String[] args, Throwable cause) {
        super(code, message, args, cause);
    }
}
