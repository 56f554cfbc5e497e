package com.solrator.identityGuard.mobilesc.sdk.nfc;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;

/**
 * The API of the NfcService that its binder offers to bound clients.
 */
public interface NfcServiceApi {

    void setCurrentIdentity(SmartCredential smartCredential);

    void setDebugNotification(boolean debugNotification);

    void setEnabled(boolean enabled);

    SmartCredential getCurrentIdentity();

    void addListener(NfcServiceListener nfcServiceListener);

    void removeListener(NfcServiceListener nfcServiceListener);
}
