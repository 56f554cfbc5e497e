/*
 * Runnable that, when run, passes the owning callback's request, handler and payload, plus the
 * status message, to NetworkRequest.sendRequest.
 */
package com.solmetro.gd.network3;

final class AuthRetryTask implements Runnable {

    AuthRetryTask(TokenRequestCallback owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run() {
        NetworkRequest.sendRequest(owner.owner, owner.callback, message, owner.payload);
    }

    final TokenRequestCallback owner;
    final String message;
}
