package platform;

import com.garrobex.emalib.util.ErrorCode;

import z.EmaException;

/**
 * A platform call (device policy, key chain, settings) that did not do what was asked. Carries
 * UNKNOWN_ERROR, so only the message tells failures apart.
 */
public class PlatformException extends EmaException {
    public PlatformException(String message) {
        super(ErrorCode.UNKNOWN_ERROR, message);
    }
}
