package app.command;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Outcome of a command. Until the setters are called, it reads as an unknown error with result
 * code 1 and message "Unknown".
 */
public class CommandResult {

    private int resultCode;
    private String message;
    private ErrorCode errorCode;

    public CommandResult() {
        this.resultCode = 1;
        this.message = "Unknown";
        this.errorCode = ErrorCode.UNKNOWN_ERROR;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getMessage() {
        return this.message;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    public int getResultCode() {
        return this.resultCode;
    }
}
