package app.device2;

import com.garrobex.emalib.util.ErrorCode;

/**
 * A network request that did not complete in time. Kept apart from NetworkException so callers
 * can catch both side by side.
 */
public class NetworkTimeoutException extends NetworkBaseException {

    public NetworkTimeoutException(String message) {
        super(ErrorCode.ERROR_NETWORK_GENERAL, message);
    }
}
