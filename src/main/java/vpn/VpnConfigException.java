package vpn;

import app.config.ConfigException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * A configuration error tagged ERROR_CONFIG_VPN, with an empty argument array. The second
 * constructor also keeps the cause.
 */
public class VpnConfigException extends ConfigException {
    public VpnConfigException(String str) {
        super(ErrorCode.ERROR_CONFIG_VPN, str, null);
    }

    public VpnConfigException(String str, Exception exc) {
        super(ErrorCode.ERROR_CONFIG_VPN, str, exc);
    }
}
