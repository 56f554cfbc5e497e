/*
 * Declares one factory method that builds a SmartCredential from an Android Context.
 */
package com.solrator.identityGuard.mobilesc.sdk.util;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

/**
 * Factory for SmartCredential.
 */
public interface SmartCredentialFactory {

    /**
     * May throw IdentityGuardSCException instead of returning a credential.
     */
    SmartCredential create(Context ctx) throws IdentityGuardSCException;
}
