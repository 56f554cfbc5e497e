package common;

/**
 * A server operation (such as the BB2FA seed request) did not complete.
 */
@SuppressWarnings("serial")
public class OperationException extends Exception {
    public OperationException(String message) {
        super(message);
    }
}
