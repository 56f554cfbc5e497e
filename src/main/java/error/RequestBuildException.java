package error;

/**
 * An HTTP request could not be built from its API call (empty base URL or path).
 */
public class RequestBuildException extends Exception {
    public RequestBuildException(String message) {
        super(message);
    }
}
