package com.solmetro.gt.icc;

/**
 * An ICC service request could not be sent or answered; the code tells why.
 */
public class GTServicesException extends Exception {

    /** The error kinds, each with the code and message sent to a peer in an ICC error reply. */
    public enum Code {
        SERVICES_GENERAL(500, "General error"),
        SERVICES_IN_USE(503, "Service in use"),
        SERVICES_INVALID_PARAMS(400, "Invalid parameters"),
        SERVICES_NOT_ALLOWED(403, "Not allowed"),
        SERVICES_APP_NOT_FOUND(404, "Application not found"),
        SERVICES_NULL_CONNECTION(500, "No connection"),
        SERVICES_ENTERPRISE_USER_NOT_MATCH(401, "Enterprise user does not match"),
        SERVICES_SENDING_APP_IN_BACKGROUND(409, "Sending application is in the background");

        private final int mValue;
        private final String mMsg;

        Code(int value, String msg) {
            mValue = value;
            mMsg = msg;
        }

        public int errValue() {
            return mValue;
        }

        public String getMsg() {
            return mMsg;
        }
    }

    private final Code mCode;

    public GTServicesException(Code code) {
        this(code, 0, code.getMsg());
    }

    /** minor is a detail code of the library that raised the error; only the message is kept. */
    public GTServicesException(Code code, int minor, String message) {
        super(message);
        mCode = code;
    }

    public Code getMajor() {
        return mCode;
    }
}
