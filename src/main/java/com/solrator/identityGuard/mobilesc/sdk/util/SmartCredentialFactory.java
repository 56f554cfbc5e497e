package com.solrator.identityGuard.mobilesc.sdk.util;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;

/**
 * Factory for SmartCredential.
 */
public interface SmartCredentialFactory {

    /**
     * This builds a SmartCredential for the given Android Context.
     */
    SmartCredential create(Context ctx);
}
