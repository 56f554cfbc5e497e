package com.solrator.identityGuard.mobilesc.sdk.nfc;

/**
 * An incoming APDU together with the service that sends its response, handed to the
 * 'processApdu' worker thread.
 */

class PendingApdu {
	
	/**
	 * Never changed after construction; each incoming APDU gets a new object.
	 */
	final HostApduServiceImpl responder;
	final byte[] apdu;
	
	PendingApdu(HostApduServiceImpl responder, byte[] apdu) {
		this.responder = responder;
		this.apdu = apdu;
	}

}
