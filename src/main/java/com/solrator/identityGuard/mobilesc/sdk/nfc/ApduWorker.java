package com.solrator.identityGuard.mobilesc.sdk.nfc;

/**
 * Supports the 'processApdu' as an nfc service APDU worker
 */

class ApduWorker implements Runnable {

	final NfcService service;

	ApduWorker(NfcService service) {
		this.service = service;
	}

	@Override
	public void run() {
		// Returns only when the loop in processApdu ends.
		service.processApdu();
	}

}
