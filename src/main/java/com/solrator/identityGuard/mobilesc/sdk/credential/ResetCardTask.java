/*
 * Asks the loaded page to reset the card by calling its resetCard function with no session
 * argument.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class ResetCardTask implements Runnable {
	final JavaScriptCredential owner;

	ResetCardTask(final JavaScriptCredential jsi) {
		this.owner = jsi;
	}

	@Override
	public void run() {
		this.owner.webView.loadUrl("javascript:EntrustSC.resetCard()");
	}
}
