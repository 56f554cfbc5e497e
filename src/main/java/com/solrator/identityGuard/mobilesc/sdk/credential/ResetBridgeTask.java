package com.solrator.identityGuard.mobilesc.sdk.credential;

class ResetBridgeTask implements Runnable {
	final JavaScriptCredential owner;

	ResetBridgeTask(final JavaScriptCredential jsi) {
		this.owner = jsi;
	}

	/**
	 * Passes the toolkit session to resetCard, unlike ResetCardTask.
	 */
	@Override
	public void run() {// Call this method if we need to trigger APDU Toolkit
							// to perform a reset.
		this.owner.webView.loadUrl("javascript:EntrustSC.resetCard(\"toolkit\")");
	}
}
