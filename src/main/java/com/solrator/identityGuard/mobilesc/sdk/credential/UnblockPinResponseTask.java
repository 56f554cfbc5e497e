/*
 * Loads the caller-built javascript: script carrying the unblock response into the owner's
 * WebView, unchanged.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class UnblockPinResponseTask implements Runnable {
	final JavaScriptCredential owner;
	final String script;

	UnblockPinResponseTask(final JavaScriptCredential jsi, final String script) {
		this.owner = jsi;
		this.script = script;
	}

	@Override
	public void run() {
		this.owner.webView.loadUrl(this.script);
	}
}
