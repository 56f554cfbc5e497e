package model;

/**
 * An error the server answered with: its code and message.
 */
public class ServerError {

    private final int code;
    private final String message;

    private ServerError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ServerError create(int code, String message) {
        return new ServerError(code, message);
    }
}
