package errors;

import com.garrobex.emalib.util.UtilException;

/**
 * No current location could be had: every provider is off, or none gave a fix.
 */
public class LocationUnavailableException extends UtilException {

    public LocationUnavailableException(String message) {
        super(message, null);
    }
}
