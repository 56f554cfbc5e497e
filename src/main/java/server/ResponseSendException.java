package server;

/**
 * A result could not be sent back to the management server.
 */
public class ResponseSendException extends Exception {

    public ResponseSendException(String message) {
        super(message);
    }
}
