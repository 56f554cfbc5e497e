package password;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Every constructor passes an empty argument array; only the first lets the error code differ from
 * ERROR_IT_POLICY. It is the password side of policy.PolicyException, so a policy method that declares
 * PolicyException may let it through.
 */
public class PasswordPolicyException extends policy.PolicyException {

    public PasswordPolicyException(ErrorCode errorCode, String s) {
        super(errorCode, s, new String[0], null);
    }

    public PasswordPolicyException(String s) {
        super(ErrorCode.ERROR_IT_POLICY, s, new String[0], null);
    }

    public PasswordPolicyException(String s, Throwable cause) {
        super(ErrorCode.ERROR_IT_POLICY, s, new String[0], cause);
    }

}
