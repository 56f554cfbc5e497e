/*
 * Base checked exception carrying an ErrorCode, the message repeated as internalMessage, and a
 * copy of the args array, where null stays null.
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;

import java.util.Arrays;

public abstract class ServiceException extends Exception {
    public final String[] args;
    public  ErrorCode      errorCode;
    public final String   internalMessage;

    /**
     * A non-empty args passes its first entry to errorCode.setErrorValue, so code must not be null
     * then; the cause-taking constructor below makes no such call.
     */
    protected ServiceException(ErrorCode code, String message, String[] args) {
        super(message);
        this.errorCode = code;
        this.internalMessage = message;
        this.args = (args != null) ? Arrays.copyOf(args, args.length) : null;

        if(args != null && args.length > 0) {
            this.errorCode.setErrorValue(args[0]);
        }
    }

    protected ServiceException(ErrorCode code, String message, String[] args,
                               Throwable e) {
        super(message, e);
        this.errorCode = code;
        this.internalMessage = message;
        this.args = (args != null) ? Arrays.copyOf(args, args.length) : null;
    }

}
