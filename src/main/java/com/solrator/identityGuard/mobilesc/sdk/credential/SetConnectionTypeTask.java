/*
 * Sets the toolkit session's connectionType in the page to a page-side constant; the string given
 * is appended to SCConstants.CONNECTION_, so a type of X assigns SCConstants.CONNECTION_X.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class SetConnectionTypeTask implements Runnable {
	final JavaScriptCredential owner;
	final String connectionType;

	SetConnectionTypeTask(final JavaScriptCredential jsi, final String connType) {
		this.owner = jsi;
		this.connectionType = connType;
	}

	@Override
	public void run() {
		String script = "javascript:EntrustSC.getSession(\"toolkit\").entrustSC.connectionType = SCConstants.CONNECTION_"
				+ this.connectionType;
		this.owner.webView.loadUrl(script);
	}
}
