package com.solmetro.gd.error;

/**
 * Extends GDError, so a catch of GDError also catches this error.
 */
public class GDInitializationError extends GDError
{
    /**
     * The serial version uid
     */
    private static final long serialVersionUID = -5551779552922677764L;

    /**
     * @param msg the error message
     */
    public GDInitializationError(final String msg) {
        super(msg);
    }

    /**
     * @param error the error to pass along
     */
    public GDInitializationError(final Throwable error) {
        super(error);
    }
}
