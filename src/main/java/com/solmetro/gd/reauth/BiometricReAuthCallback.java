package com.solmetro.gd.reauth;

/**
 * Listener held by BiometricReAuthDataHolder for a biometric re-authentication.
 */
public interface BiometricReAuthCallback {
}
