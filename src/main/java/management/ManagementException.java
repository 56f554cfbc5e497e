package management;

/**
 * A management call on the device (such as granting certificate access) failed.
 */
public class ManagementException extends Exception {
    public ManagementException(String message) {
        super(message);
    }
}
