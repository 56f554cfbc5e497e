/*
 * Base checked exception for the SDK that keeps its message in its own settable field; getMessage
 * and toString fall back to the class name while no message is set.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * Base exception for the smart credential SDK.
 */
public class IdentityGuardSCException extends Exception {

	private String message;

	public IdentityGuardSCException() {
		
	}
	
	public IdentityGuardSCException(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		if(this.message == null)
			return this.getClass().getName();
		else
			return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return getMessage();
	}

}
