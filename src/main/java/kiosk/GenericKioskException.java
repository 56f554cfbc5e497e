/*
 * Kiosk exception with no message and the default ERROR_CERTIFICATE code; its constructor is
 * protected.
 */
package kiosk;

public class GenericKioskException extends KioskException {

    protected GenericKioskException() {
        super(null);
    }
}
