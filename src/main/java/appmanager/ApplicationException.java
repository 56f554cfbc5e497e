/*
 * Application-level service error. Its constructors either take an explicit error code or default
 * to ErrorCode.ERROR_APPLICATION, optionally with a cause, and toString reports only the message
 * behind a fixed prefix.
 */
package appmanager;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

public class ApplicationException extends ServiceException {
    public ApplicationException(ErrorCode errorCode, String message, String[] messageArgs) {
        super(errorCode, message, messageArgs);
    }

    public ApplicationException(String message, String[] messageArgs) {
        super(ErrorCode.ERROR_APPLICATION, message, messageArgs);
    }

    public ApplicationException(String message, String[] messageArgs, Throwable cause) {
        super(ErrorCode.ERROR_APPLICATION, message, messageArgs, cause);
    }

    @Override
    public String toString() {
        return "ApplicationException message: " + getMessage();
    }
}
