/*
 * Runs the page's selectPIV toolkit function in the owner's WebView, which must already hold the
 * loaded page.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class SelectPivAppletTask implements Runnable {
	final JavaScriptCredential owner;

	SelectPivAppletTask(final JavaScriptCredential jsi) {
		this.owner = jsi;
	}

	@Override
	public void run() {
		this.owner.webView.loadUrl("javascript:SmartcardToolkit.selectPIV()");
	}
}
