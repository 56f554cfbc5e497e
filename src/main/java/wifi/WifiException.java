package wifi;

/**
 * A Wi-Fi profile could not be built or saved.
 */
public class WifiException extends Exception {
    public WifiException(String message, Throwable cause) {
        super(message, cause);
    }
}
