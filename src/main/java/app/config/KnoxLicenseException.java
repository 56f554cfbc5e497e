package app.config;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Signals a Knox license error.
 */
public class KnoxLicenseException extends ManagedFailureException {

    /**
     * Construct a new {@code KnoxLicenseException} exception with the supplied {@code errorCode},
     * {@code message} and {@code parameters}.
     *
     * @param errorCode  type of activation error.
     * @param message    message indicating reason for the activation failure.
     * @param parameters parameters used to generate the reason for failure.
     */
    public KnoxLicenseException(ErrorCode errorCode, String message, String[] parameters) {
        // These first two constructors let the caller pick the error code; the other two fix it to
        // ERROR_KNOX_LICENSE_ERROR.
        super(errorCode, message, parameters);
    }

    /**
     * Construct a new {@code KnoxLicenseException} exception with the supplied {@code errorCode},
     * {@code message}, {@code parameters} and {@code cause}.
     *
     * @param errorCode  type of activation error.
     * @param message    message indicating reason for the activation failure.
     * @param parameters parameters used to generate the reason for failure.
     * @param cause      throwable cause.
     */
    public KnoxLicenseException(ErrorCode errorCode, String message, String[] parameters, Throwable cause) {
        // Same as the caller-chosen code variant, with a cause kept for the stack trace.
        super(errorCode, message, parameters, cause);
    }

    /**
     * Constructs a new {@code KnoxLicenseException} with the provided
     * {@code message} and {@code parameters}.
     *
     * @param message    message indicating reason for failure.
     * @param parameters parameters used to generate the reason for failure.
     */
    public KnoxLicenseException(String message, String[] parameters) {
        // Uses the fixed license error code with no cause.
        super(ErrorCode.ERROR_KNOX_LICENSE_ERROR, message, parameters);
    }

    /**
     * Constructs a new {@code KnoxLicenseException} with the provided
     * {@code message}, {@code parameters} and {@code cause}.
     *
     * @param message    message indicating reason for failure.
     * @param parameters parameters used to generate the reason for failure.
     * @param cause      caused of failure.
     */
    public KnoxLicenseException(String message, String[] parameters, Throwable cause) {
        // Uses the fixed license error code and keeps the cause.
        super(ErrorCode.ERROR_KNOX_LICENSE_ERROR, message, parameters, cause);
    }
}
