package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.os.Binder;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;

/**
 * Class that uses the Binder interface so as to expose the API of the NFC Service.
 */

public class NfcServiceBinder extends Binder implements NfcServiceApi {

    // This is just a convenience alias to point to the API of the service.

	@Override
	public void setCurrentIdentity(SmartCredential smartCredential) {
		// Every method goes through the static instance, so NfcService.onCreate must have run or a
		// NullPointerException follows.
		NfcService.getInstance().setCurrentCredential(smartCredential);
	}

	@Override
	public void setDebugNotification(boolean debugNotification) {
		NfcService.getInstance().setDebugNotification(debugNotification);
	}

	@Override
	public void setEnabled(boolean enabled) {
		NfcService.getInstance().setEnabled(enabled);
    }

	@Override
	public SmartCredential getCurrentIdentity() {
		// Null when no credential is set and none can be loaded from the stored name.
		return NfcService.getInstance().getCurrentCredential();
	}

	@Override
	public void addListener(NfcServiceListener nfcServiceListener) {
		NfcService.getInstance().addListener(nfcServiceListener);
    }

	@Override
	public void removeListener(NfcServiceListener nfcServiceListener) {
		NfcService.getInstance().removeListener(nfcServiceListener);
    }

}
