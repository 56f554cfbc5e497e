package com.solrator.identityGuard.mobilesc.sdk.nfc;

/**
 * Receives the NfcService's events with their data (the APDU in hex for the debug events).
 */
public interface NfcServiceListener {

    void receiveUpdate(NfcStatus status, String data);
}
