package com.solmetro.gt.icc;

/**
 * A listener was set where one is already in place; each listener can be set once only.
 */
public class ListenerAlreadySetException extends Exception {
    public ListenerAlreadySetException() {
        super("Listener already set");
    }
}
