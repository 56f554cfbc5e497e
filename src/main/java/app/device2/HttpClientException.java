package app.device2;

import com.garrobex.emalib.util.ErrorCode;

import app.exceptions.DeviceException;

/**
 * An HTTP client (its socket factory or trust set-up) could not be created; reported as ERROR_HTTP_TRANSPORT.
 */
@SuppressWarnings("serial")
public class HttpClientException extends DeviceException {
    public HttpClientException(String message, Throwable cause) {
        super(ErrorCode.ERROR_HTTP_TRANSPORT, message, null);
        initCause(cause);
    }
}
