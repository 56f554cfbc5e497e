package error;

import apiclient.ServiceCall;

/**
 * Carries the service call to run again plus a numeric value, the delay before it. No message or
 * cause reaches Exception.
 */
public class CodedException extends Exception {

    private final ServiceCall code;
    private final long value;

    /**
     * The value defaults to 0 when only a code is given.
     */
    public CodedException(ServiceCall code) {
        this(code, 0);
    }

    public CodedException(ServiceCall code, long value) {
        this.code = code;
        this.value = value;
    }

    public ServiceCall getCode() {
        return code;
    }

    public long getValue() { return value; }
}
