/*
 * Service exception for initialization failures, carrying ERROR_INITIALIZATION, the message, an
 * empty argument array and the cause.
 */
package app.config;

import com.garrobex.emalib.util.ErrorCode;

public class InitializationException2 extends app.device2.ServiceException {

    public InitializationException2(final String message, final Throwable cause) {
        super(ErrorCode.ERROR_INITIALIZATION, message, new String[0], cause);
    }

    @Override
    public String toString() {
        // Prints a fixed prefix and the message only, without class name or cause.
        return "InitializationException message: " + this.getMessage();
    }
}
