package errors;

import management.ManagementException;

/**
 * A Knox platform call made for the credential stores (keystore install or removal, TIMA keystore) that did not
 * do what was asked; the certificate handlers report it as a ManagementException.
 */
public class PlatformException extends ManagementException {
    public PlatformException(String message) {
        super(message);
    }
}
