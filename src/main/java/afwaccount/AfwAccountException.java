/*
 * Account exception for managed Google Play account failures; both constructors pass an empty
 * argument array.
 */
package afwaccount;

import com.garrobex.emalib.util.ErrorCode;

import account.AccountException;

public class AfwAccountException extends AccountException {

    public AfwAccountException(ErrorCode errorCode, String message) {
        super(errorCode, message, new String[0]);
    }

    public AfwAccountException(String message) {
        // Without an explicit code, the generic AFW account failure code is used.
        super(ErrorCode.ERROR_AFW_ACCOUNT_FAILURE, message, new String[0]);
    }

}
