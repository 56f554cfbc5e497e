/*
 * Abstract checked exception that pairs a message with an ErrorCode and optional string arguments;
 * both constructors copy the arguments and hand the first one to the code's setErrorValue.
 */
package com.garrobex.emalib.util;

import java.util.Arrays;

abstract public class ErrorCodeException extends Exception
{
	public ErrorCode errorCode = ErrorCode.UNKNOWN_ERROR;
	public final String[] args;

	public final String internalMessage;

	protected ErrorCodeException(ErrorCode ec, String message, String[] a)
	{
		super(message);
		errorCode = ec;
		internalMessage = message;
		if (a != null)
		{
			// A copy, so later changes to the caller's array do not alter args; a null array stays
			// null.
			args = Arrays.copyOf(a, a.length);
		}
		else
		{
			args = null;
		}
		// Only a non-empty array sets an error value.
		if (a != null && a.length > 0)
		{
			errorCode.setErrorValue(a[0]);
		}

	}

	protected ErrorCodeException(ErrorCode ec, String message, String[] a, Throwable throwable)
	{
		super (message,throwable);
		errorCode = ec;
		internalMessage = message;
		if (a != null)
		{
			args = Arrays.copyOf(a, a.length);
		}
		else
		{
			args = null;
		}
		if (a != null && a.length > 0)
		{
			errorCode.setErrorValue(a[0]);
		}
	}

}
