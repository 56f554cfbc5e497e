package com.solmetro.gd.error;

/**
 * An unchecked Error, so callers need not declare or catch it. GDInitializationError extends it.
 */
public class GDError extends Error
{
    /**
     * The serial version uid
     */
    private static final long serialVersionUID = -3968415486823381780L;

    /**
     * Construct a new GDError with the provided message
     * @param msg The error message
     */
    public GDError(String msg)
    {
        super(msg);
    }

    /**
     * Construct a new error by passing along a different error
     * @param error The error to pass along
     */
    public GDError(Throwable error)
    {
        super(error);
    }
}
