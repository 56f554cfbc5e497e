/*
 * A default WebChromeClient; the LoadPageTask passed in is not kept.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.webkit.WebChromeClient;

class ViewChromeClient extends WebChromeClient {

	ViewChromeClient(LoadPageTask loadPageTask) {
		super();
	}

}
