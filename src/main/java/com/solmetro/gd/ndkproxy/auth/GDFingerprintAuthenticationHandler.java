package com.solmetro.gd.ndkproxy.auth;

/**
 * A fingerprint authentication mechanism the GD unlock can use.
 */
public interface GDFingerprintAuthenticationHandler {
    int getHandlerType();

    boolean shouldRestartListenOnError();

    int getUiUnlockType();

    boolean isListeningForFingerprint();
}
