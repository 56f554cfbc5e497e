package com.solmetro.gd.error;

/**
 * Thrown when a GD API is used before the application is authorized (activated and unlocked).
 */
public class GDNotAuthorizedError extends Error {

    public GDNotAuthorizedError(String message) {
        super(message);
    }
}
