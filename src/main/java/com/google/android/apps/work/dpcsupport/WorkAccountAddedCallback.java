package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

/**
 * A callback interface to notify the user of the results of adding a work account.
 */
public abstract class WorkAccountAddedCallback {
    /**
     * Called when the work account was added.
     */
    public abstract void onSuccess(Account account, String hashedPermanentToken);

    /**
     * Called with the reason why adding the work account failed.
     */
    public abstract void onError(Error error);

    /**
     * Called on failure together with the throwable, if any. Forwards to onError by default.
     */
    public void onFailure(Error error, Throwable t) {
        // Subclasses that override only onError still receive failures. The throwable is dropped
        // here.
        onError(error);
    }

    /**
     * The reason why adding a work account was not successful.
     * EMPTY_TOKEN: No token was received.
     * EXCEPTION_ADDING_ACCOUNT: An exception was thrown while adding the account.
     * FAILED_PRECONDITION: A required precondition for managing the profile didn't pass.
     */
    public enum Error {
        EMPTY_TOKEN,
        EXCEPTION_ADDING_ACCOUNT,
        FAILED_PRECONDITION
    }
}
