/*
 * Loads a caller-built toolkit javascript: script into the owner's WebView, passing the string on
 * unchanged.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class TransceiveToolkitTask implements Runnable {
	final JavaScriptCredential owner;
	final String script;

	TransceiveToolkitTask(final JavaScriptCredential jsi, String script) {
		this.owner = jsi;
		this.script = script;
	}

	@Override
	public void run() {
		this.owner.webView.loadUrl(this.script);
	}
}
