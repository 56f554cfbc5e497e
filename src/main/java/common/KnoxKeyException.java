package common;

/**
 * The Knox license key could not be obtained or decrypted.
 */
public class KnoxKeyException extends Exception {

    public KnoxKeyException(String message) {
        super(message);
    }
}
