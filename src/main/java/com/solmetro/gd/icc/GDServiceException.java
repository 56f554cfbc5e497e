package com.solmetro.gd.icc;

/**
 * A GD service (ICC) request could not be made or its listener could not be registered.
 */
public class GDServiceException extends Exception {

    public GDServiceException(String message) {
        super(message);
    }
}
