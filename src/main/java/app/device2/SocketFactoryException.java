package app.device2;

/**
 * The TLS socket factory for an HTTP connection could not be created.
 */
@SuppressWarnings("serial")
public class SocketFactoryException extends java.io.IOException {

    public SocketFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
