package errors;

/**
 * A file (an application payload) could not be downloaded from the server; the message is shown to the user.
 */
public class DownloadException extends Exception {
    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
