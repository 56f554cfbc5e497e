package com.solmetro.gd.utility;

/**
 * Result of a GD authentication token request.
 */
public interface GDAuthTokenCallback {

    void onGDAuthTokenSuccess(String token);

    void onGDAuthTokenFailure(int errorCode, String message);
}
