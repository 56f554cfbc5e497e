package deviceinfo;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Outcome of sending device information to the management server.
 */
public class SendResult {

    public enum Status {
        SUCCESS,
        FAILURE
    }

    private final Status status;
    private final ErrorCode errorCode;

    public SendResult(Status status, ErrorCode errorCode) {
        this.status = status;
        this.errorCode = errorCode;
    }

    public Status getStatus() {
        return status;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
