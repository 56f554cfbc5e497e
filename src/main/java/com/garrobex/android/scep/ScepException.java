package com.garrobex.android.scep;

/**
 * SCEP exception, created with a reported error code.
 */
public class ScepException extends Exception {
	public ScepException(ScepResultCode errorCode, String msg) {
		super(msg);
	}

	/**
	 * Keeps throwable as the cause, so getCause returns it.
	 */
	public ScepException(ScepResultCode errorCode, String msg,
			Throwable throwable) {
		super(msg, throwable);
	}
}
