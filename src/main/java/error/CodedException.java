package error;

import e4.ErrorCode;

/**
 * Carries an ErrorCode plus a numeric value. No message or cause reaches Exception.
 */
public class CodedException extends Exception {

    private final ErrorCode code;
    private final long value;

    /**
     * The value defaults to 0 when only a code is given.
     */
    public CodedException(ErrorCode code) {
        this(code, 0);
    }

    public CodedException(ErrorCode code, long value) {
        this.code = code;
        this.value = value;
    }

    public ErrorCode getCode() {
        return code;
    }

    public long getValue() { return value; }
}
