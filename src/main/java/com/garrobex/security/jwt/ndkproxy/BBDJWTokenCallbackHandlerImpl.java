/*
 * Turns each native EID token request into a numbered entry and routes the native reply back to
 * the matching Java callback. The id map and counter are static, so all instances share them, and
 * both are touched only under the class lock. getEIDToken registers a callback and calls native
 * code, which later calls callbackCentral with the same id.
 */
package com.garrobex.security.jwt.ndkproxy;

import com.garrobex.security.jwt.BBDJWTokenCallback;
import com.garrobex.security.jwt.BBDJWTokenManager;
import com.solmetro.gd.utils.GDNativeUsage;

import java.util.HashMap;

public class BBDJWTokenCallbackHandlerImpl {


	/**
	 * Pending callbacks by request id; an entry lives from getEIDToken until callbackCentral has
	 * invoked it.
	 */
	static HashMap<Integer, BBDJWTokenCallback> responseMap = new HashMap<Integer,  BBDJWTokenCallback>();
	static Integer requestID = 0;

	@GDNativeUsage
	private void callbackCentral(String jwt, int status, int appSpecificValue, int reqId) {
		BBDJWTokenCallback resp;
		synchronized (BBDJWTokenCallbackHandlerImpl.class) {
			resp = responseMap.get(reqId);
		}
		if(resp != null) {
			BBDJWTokenManager.Status s;
			try{
				// The native status is taken as a Status ordinal, e.g. 0 is BBDJWTStatusOK and 3
				// is BBDJWTServerError; values outside 0 to 6 fall back to
				// BBDJWTStatusUnknownError.
				s = BBDJWTokenManager.Status.values()[status];
			}
			catch (Exception ex) { // e.g. ArrayIndexOutOfBounds
				s = BBDJWTokenManager.Status.BBDJWTStatusUnknownError;
			}

			// Invoked outside the lock so a slow callback does not block other requests; a reply
			// for an id with no entry is ignored.
			resp.BBDJWTCallback(jwt, s, appSpecificValue);
			synchronized (BBDJWTokenCallbackHandlerImpl.class) {
				responseMap.remove(reqId);
			}
		}
	}

	public BBDJWTokenCallbackHandlerImpl() {
		ndkInit();
	}
	private native void ndkInit();
	private native void ndkGetEIDToken(String identity, String credentials, int requestId, boolean refreshGDServices, String eidUrl, String appSpecificValue);


	public void getEIDToken(String identity, String credentials, BBDJWTokenCallback callback, boolean refreshGDServices, String eidUrl, String appSpecificValue) {
		int id;
		synchronized (BBDJWTokenCallbackHandlerImpl.class) {
			requestID++;
			id = requestID;
			// Registering before the native call ensures an immediate reply already finds its
			// callback.
			responseMap.put(id, callback);
		}
		ndkGetEIDToken(identity, credentials, id, refreshGDServices, eidUrl, appSpecificValue);
	}
}
