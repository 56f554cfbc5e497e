package com.solrator.identityGuard.mobilesc.sdk;

import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

/**
 * Sends the smart credential SDK's HTTP requests; the application may supply its own (SmartCredentialSDK
 * setCommCallback).
 */
public interface CommCallback {

    CommResult get(CommRequest request) throws IdentityGuardSCException;

    CommResult post(CommRequest request) throws IdentityGuardSCException;
}
