package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Told the progress of encoding a smart credential with the APDUs the server sends.
 */
public interface EncodingListener {

    void encodingStarted();

    void apduProcessed();

    void encodingFailed();

    void encodingCompleted();
}
