package com.garrobex.security.jwt;

import com.garrobex.security.jwt.ndkproxy.BBDJWTokenCallbackHandlerImpl;

/**
 * Class using for creation of JWT tokens
 */
public class BBDJWTokenManager {

    /**
     * Native status integers are mapped by position in values(), so reordering or inserting
     * constants changes what each integer means.
     */
    public enum Status {
		BBDJWTStatusOK,
		BBDJWTStatusUnknownError,
		BBDJWTMTDNotEnabled,
		BBDJWTServerError,
		BBDJWTServerUnreachable,
		BBDJWTAuthFailure,
		BBDJWTPendingActivation,
	};

	private static BBDJWTokenManager instance;

	private BBDJWTokenCallbackHandlerImpl handler = new BBDJWTokenCallbackHandlerImpl();

	private BBDJWTokenManager() {

	}
	/**
	 * Creates the shared instance on first call; that instance owns one callback handler.
	 */
	public static BBDJWTokenManager getInstance() {
        if(instance==null) {
            instance = new BBDJWTokenManager();
        }
        return instance;
    }
    /**
     * Asynchronous method to generate EID JWT token.
     *
     * @param identityToken Enterprise(EID) identity
     * @param credentials Enterprise credentials string
     * @param callback app callback to process results
     * @param refreshGDServices forces GD Services refresh
     * @param eid_server EID server
     * @param appSpecificValue app specific value
     */
    public void getEIDToken(String identityToken, String credentials,
                            BBDJWTokenCallback callback, boolean refreshGDServices, String eid_server, String appSpecificValue)  {
        // Returns at once; the token or error arrives later through callback.
        handler.getEIDToken(identityToken, credentials, callback, refreshGDServices, eid_server, appSpecificValue);
    }
}
