package app.device2;

/**
 * A network failure after which the request should be tried again later.
 */
public class NetworkRetryException extends NetworkException {

    public NetworkRetryException(String message) {
        super(message);
    }
}
