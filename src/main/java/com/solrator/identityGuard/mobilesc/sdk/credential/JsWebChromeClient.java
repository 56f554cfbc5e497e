/*
 * A default WebChromeClient; the credential given to the constructor is not kept.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.webkit.WebChromeClient;

class JsWebChromeClient extends WebChromeClient {

	JsWebChromeClient(JavaScriptCredential jsi) {
		super();
	}
}
