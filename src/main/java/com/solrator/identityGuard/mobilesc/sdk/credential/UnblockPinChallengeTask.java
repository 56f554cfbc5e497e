/*
 * Runs the page's unblockPinChallenge toolkit function, with no arguments, in the owner's WebView.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class UnblockPinChallengeTask implements Runnable {
	final JavaScriptCredential owner;

	UnblockPinChallengeTask(final JavaScriptCredential jsi) {
		this.owner = jsi;
	}

	@Override
	public void run() {
		this.owner.webView.loadUrl("javascript:SmartcardToolkit.unblockPinChallenge()");
	}
}
