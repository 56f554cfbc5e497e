/*
 * Checked exception carrying only a message, for session protocol and key failures.
 */
package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

public class EntBTSessionException extends Exception {
    public EntBTSessionException(String s) {
        super(s);
    }
}
