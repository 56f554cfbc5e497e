package x1;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * KnoxServiceException is a ServiceException specifically related to KNOX.
 */
public class KnoxServiceException extends ServiceException {

    /**
     * Public and mutable. These KNOX codes sit beside the EMA ErrorCode passed to ServiceException
     * and are not part of the message.
     */
    public int knoxErrorCode;
    public int knoxErrorSubcode;

    /**
     * @param knoxErrorCode KNOX error code
     * @param knoxErrorSubcode KNOX error subcode
     * @param errorCode EMA error code
     * @param message error description
     */
    public KnoxServiceException(int knoxErrorCode, int knoxErrorSubcode, ErrorCode errorCode, String message) {
        // Passes an empty details array, so sparseDetails is never null from this constructor.
        this(knoxErrorCode, knoxErrorSubcode, errorCode, message, new String[]{});
    }

    /**
     * @param knoxErrorCode KNOX error code
     * @param knoxErrorSubcode KNOX error subcode
     * @param errorCode EMA error code
     * @param message error description
     * @param cause inner exception
     */
    public KnoxServiceException(int knoxErrorCode, int knoxErrorSubcode, ErrorCode errorCode, String message, Exception cause) {
        // Passes an empty details array along with the cause.
        this(knoxErrorCode, knoxErrorSubcode, errorCode, message,new String[]{}, cause);
    }

    /**
     * @param knoxErrorCode KNOX error code
     * @param knoxErrorSubcode KNOX error subcode
     * @param errorCode EMA error code
     * @param message error description
     * @param sparseDetails error details
     */
    public KnoxServiceException(int knoxErrorCode, int knoxErrorSubcode, ErrorCode errorCode, String message, String[] sparseDetails) {
        // The KNOX codes are assigned only after the superclass is built and are never passed to
        // it.
        super(errorCode, message, sparseDetails);
        this.knoxErrorCode = knoxErrorCode;
        this.knoxErrorSubcode = knoxErrorSubcode;
    }

    /**
     * @param knoxErrorCode KNOX error code
     * @param knoxErrorSubcode KNOX error subcode
     * @param errorCode EMA error code
     * @param message error description
     * @param sparseDetails error details
     * @param cause inner exception
     */
    public KnoxServiceException(int knoxErrorCode, int knoxErrorSubcode, ErrorCode errorCode, String message, String[] sparseDetails, Exception cause) {
        super(errorCode, message, sparseDetails, cause);
        this.knoxErrorCode = knoxErrorCode;
        this.knoxErrorSubcode = knoxErrorSubcode;
    }

}
