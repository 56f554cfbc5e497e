package exceptions;

import com.garrobex.emalib.util.ErrorCode;

import appmanager.ApplicationException;

/**
 * An application install failure with its own error code, such as a temporary APK file that can't
 * be created or deleted.
 */
public class ApplicationInstallException extends ApplicationException {
    public ApplicationInstallException(ErrorCode errorCode, String message, String[] messageArgs) {
        super(errorCode, message, messageArgs);
    }

    public ApplicationInstallException(ErrorCode errorCode, String message, String[] messageArgs, Throwable cause) {
        super(errorCode, message, messageArgs);
        initCause(cause);
    }
}
