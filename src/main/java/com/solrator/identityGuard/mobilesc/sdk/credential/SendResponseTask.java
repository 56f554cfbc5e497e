/*
 * Builds authorize-browser parameters that carry the login-screen flag, with the biometric PIN
 * flag always set. It then starts the authorize browser service and passes the parameters to the
 * instance returned by its static getService.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Intent;

import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserService;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

/**
 * Starts the authorize browser service and hands it the incoming
 * authorization.
 */
class SendResponseTask implements Runnable {
	final boolean userOnLoginScreen;

	SendResponseTask(final JavaScriptCredential jsi, final boolean userOnLoginScreen) {

		this.userOnLoginScreen = userOnLoginScreen;
	}

	@Override
	public void run() {
		AuthorizeBrowserParams paramObject = new AuthorizeBrowserParams();

		paramObject.setUserOnLoginScreen(this.userOnLoginScreen);
		paramObject.setBioMetricPin(true);

		Intent iAuthorizeBrowser = new Intent(JavaScriptCredential.appContext, AuthorizeBrowserService.class);

		// startService returns null when no matching service is found; this is only logged, and
		// the code still goes on to getService.
		if (JavaScriptCredential.appContext.startService(iAuthorizeBrowser) == null) {
			LogHelper.logInfo("JSI", "Unable to start nfc service");
		}
		AuthorizeBrowserService abService = AuthorizeBrowserService.getService();
		abService.setIncomingAuthorization(paramObject);
	}
}
