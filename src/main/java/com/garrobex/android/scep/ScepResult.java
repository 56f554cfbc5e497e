package com.garrobex.android.scep;

/**
 * Contains native SCEP Request Result, this is filled by the Native code through JNI.
 */
public class ScepResult {
	
	/**
	 * Certificate Chain, with the Client Signing End-Entity Certificate on top of the array.
	 */
	@SuppressWarnings("unused")
	public byte[][] certificateChain;
	
	/**
	 * the crypto file of the private key
	 */
	@SuppressWarnings("unused")
	public String privateKeyCryptoFile;
}
