/*
 * Holds integer codes for the outcome of a reauthentication request and for the kind of
 * authentication it used.
 */
package com.solmetro.gd.authentication.ndkproxy.impl;

public class ReauthNDKConstants {
	/**
	 * Result codes run from 1 to 8. Success is the only non-error code.
	 */
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_ERROR_FAILED_AUTH = 2;
	public static final int RESULT_ERROR_USER_CANCELED = 3;
	public static final int RESULT_ERROR_EXPIRED = 4;
	public static final int RESULT_ERROR_IN_USE = 5;
	public static final int RESULT_ERROR_NOT_SUPPORTED = 6;
	public static final int RESULT_ERROR_INVALID_REQUEST = 7;
	public static final int RESULT_ERROR_UNKNOWN = 8;

	/**
	 * Type codes run from 0 to 5 and share values with the result codes, so an int alone does not
	 * show which set it belongs to.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_NO_PASSWORD = 1;
	public static final int TYPE_PASSWORD = 2;
	public static final int TYPE_BIOMETRICS = 3;
	public static final int TYPE_GRACE_PERIOD = 4;
	public static final int TYPE_TRUSTED_AUTH = 5;
}
