package errors;

import com.garrobex.emalib.util.ErrorCode;

import exceptions.ApplicationInstallException;

/**
 * A file (an application payload) could not be downloaded from the server; the message is shown to the user.
 */
public class DownloadException extends ApplicationInstallException {
    public DownloadException(String message, Throwable cause) {
        super(ErrorCode.ERROR_APPLICATION_CANT_INSTALL, message, new String[0], cause);
    }
}
