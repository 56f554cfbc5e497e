package l0;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Both constructors tag the error with ERROR_CONFIG_VPN and pass an empty argument array. The
 * second also keeps the cause.
 */
public class VpnConfigException extends ServiceException {
    public VpnConfigException(String str) {
        super(ErrorCode.ERROR_CONFIG_VPN, str, new String[0]);
    }

    public VpnConfigException(String str, Exception exc) {
        super(ErrorCode.ERROR_CONFIG_VPN, str, new String[0], exc);
    }
}
