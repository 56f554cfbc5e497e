package g0;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Every constructor passes an empty argument array; only the first lets the error code differ from
 * ERROR_IT_POLICY.
 */
public class PasswordPolicyException extends ServiceException {

    public PasswordPolicyException(ErrorCode errorCode, String s) {
        super(errorCode, s, new String[0]);
    }

    public PasswordPolicyException(String s) {
        super(ErrorCode.ERROR_IT_POLICY, s, new String[0]);
    }

    public PasswordPolicyException(String s, Throwable cause) {
        super(ErrorCode.ERROR_IT_POLICY, s, new String[0], cause);
    }

}
