/*
 * Loads a URL into the WebView reached through the bridge's credential, for callers that hold only
 * the AndroidBridge.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class LoadUrlViaSessionTask implements Runnable {
	final AndroidBridge session;
	final String url;

	LoadUrlViaSessionTask(final AndroidBridge session, final String url) {
		this.session = session;
		this.url = url;
	}

	@Override
	public void run() {
		this.session.credential.webView.loadUrl(this.url);
	}
}
