package com.solrator.identityGuard.mobilesc.sdk.nfc;

/**
 * Events the NfcService reports to its listeners. Debug events are sent only when debug
 * notifications are turned on.
 */
public enum NfcStatus {
    ERROR_UNABLE_TO_LOAD_SMART_CREDENTIAL(false),
    DEBUG_APDU_RECEIVED(true),
    DEBUG_APDU_SENT(true);

    private final boolean debugStatus;

    NfcStatus(boolean debugStatus) {
        this.debugStatus = debugStatus;
    }

    public boolean isDebugStatus() {
        return debugStatus;
    }
}
