package app.upgrade;

import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.ErrorCodeException;

/**
 * The client could not be upgraded (for example the installed version is obsolete); the message arguments go
 * to the error shown to the user.
 */
public class ClientUpgradeError extends ErrorCodeException {

    public ClientUpgradeError(String message, String[] args) {
        super(ErrorCode.UNKNOWN_ERROR, message, args);
    }
}
