package provisioning;

import app.device2.EmaException;

import com.garrobex.emalib.util.ErrorCode;


/**
 * KnoxAccountFailureException is an unchecked provisioning error that indicates a fatal error during the KNOX account
 * provisioning process.
 */
public class KnoxAccountFailureException extends EmaException {

    public KnoxAccountFailureException(String message) {
        // Always carries ERROR_KNOX_ACCOUNT_FAILURE with an empty details array; only the message
        // varies.
        super(ErrorCode.ERROR_KNOX_ACCOUNT_FAILURE, message, new String[0]);
    }

}
