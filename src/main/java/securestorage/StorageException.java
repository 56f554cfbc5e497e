package securestorage;

/**
 * A secret store could not be created.
 */
@SuppressWarnings("serial")
public class StorageException extends Exception {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
