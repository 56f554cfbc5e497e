package com.solmetro.gd.utility;

/**
 * GD utilities. A GD authentication token is issued by the GD runtime (its native library and the GD servers),
 * which this build does not hold, so every request is answered with a failure.
 */
public class GDUtility {

    /** Failure code reported when the token cannot be issued. */
    private static final int ERROR_NOT_AVAILABLE = -1;

    public void getGDAuthToken(String challenge, String serverName, GDAuthTokenCallback callback) {
        callback.onGDAuthTokenFailure(ERROR_NOT_AVAILABLE, "GD authentication token service is not available");
    }
}
