package provisioning;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * A failure while provisioning the device or its profiles. Without a code it carries UNKNOWN_ERROR.
 */
public class ProvisioningException extends ServiceException {
    public ProvisioningException(String message) {
        super(ErrorCode.UNKNOWN_ERROR, message, new String[0]);
    }

    public ProvisioningException(ErrorCode code, String message, String[] args) {
        super(code, message, args);
    }

    public ProvisioningException(String message, String[] args, Throwable cause) {
        super(ErrorCode.UNKNOWN_ERROR, message, args, cause);
    }
}
