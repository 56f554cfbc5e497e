package securestorage;

/**
 * A secret store could not be created.
 */
@SuppressWarnings("serial")
public class StorageException extends Exception {
}
