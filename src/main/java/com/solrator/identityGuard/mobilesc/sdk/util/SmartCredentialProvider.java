package com.solrator.identityGuard.mobilesc.sdk.util;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;

/**
 * Supplies a SmartCredential for a Context. Implementations decide how it is obtained.
 */
public interface SmartCredentialProvider {

	/**
	 * Get a SmartCredential for the given Context.
	 * @param context The Context being acted upon.
	 * @return A SmartCredential instance.
	 */
	public SmartCredential getSmartCredential(Context context);
}
