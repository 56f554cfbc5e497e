/*
 * Checked exception for a rejected PIN that carries the remaining attempt count and builds its
 * message from it, so 2 gives "There are 2 attempts remaining." and 0 reports the PIN as blocked.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * Exception to handle when the PIN is invalid
 */
public class PinInvalidException extends IdentityGuardSCException {

    private int attemptsRemaining;

    public PinInvalidException(int attemptsRemaining) {
        super("The smart credential PIN provided is invalid. " + (attemptsRemaining == 0 ?
                "The smart credential PIN is blocked." :"There are " + attemptsRemaining + " attempts remaining."));
        this.attemptsRemaining = attemptsRemaining;
    }

    public int getAttemptsRemaining() {
        return attemptsRemaining;
    }

    public boolean isBlocked() {
        return attemptsRemaining == 0;
    }
}
