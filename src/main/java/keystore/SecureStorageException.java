package keystore;

/**
 * A secure storage operation failed; a KeyStoreFailure, so the KeyStoreManager contract covers it.
 */
@SuppressWarnings("serial")
public class SecureStorageException extends KeyStoreFailure {

	public SecureStorageException(String message) {
		super(message);
	}

	public SecureStorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
