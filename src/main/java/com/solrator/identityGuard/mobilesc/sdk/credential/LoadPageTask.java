/*
 * Builds the owner's WebView, enables JavaScript, exposes owner.bridge to page scripts as the
 * global Android, then loads the bundled androidsc.html asset. The other tasks that use
 * owner.webView depend on this having run first.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;
import android.webkit.WebView;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

/**
 * Creates the web view and loads the javascript page embedded in this APK.
 */
class LoadPageTask implements Runnable {
	final JavaScriptCredential owner;
	final Context context;

	LoadPageTask(final JavaScriptCredential jsi, final Context context) {
		this.owner = jsi;
		this.context = context;
	}

	@Override
	public void run() {
		LogHelper.logError("JavaScriptSC", "Loading URL from handler.post");
		this.owner.webView = new WebView(this.context);
		this.owner.webView.setWebChromeClient(new ViewChromeClient(this));
		this.owner.webView.getSettings().setJavaScriptEnabled(true);
		// Registered before loadUrl so the interface is present when the page loads.
		this.owner.webView.addJavascriptInterface(this.owner.bridge, "Android");
		this.owner.webView.loadUrl("file:///android_asset/www/androidsc.html");
	}
}
