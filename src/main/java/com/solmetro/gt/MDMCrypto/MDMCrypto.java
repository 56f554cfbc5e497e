package com.solmetro.gt.MDMCrypto;

import com.solmetro.gt.ndkproxy.crypto.GTCrypto;

/**
 * The crypto the MDM provider and consumer use: key pair and self-signed certificate, nonce,
 * signing and verifying. The work is done by GTCrypto's native methods.
 */
public final class MDMCrypto {
	private static final int KEY_SIZE = 2048;
	private static final int CERT_DAYS_BEFORE = 1;
	private static final int CERT_DAYS_AFTER = 3650;

	public static byte[][] generateKeyPair() {
		return GTCrypto.generateKeyPair(KEY_SIZE);
	}

	public static byte[] generateSelfSignedCertB64(byte[][] keyPair, String commonName) {
		return GTCrypto.generateSelfSignedCertB64(keyPair, CERT_DAYS_BEFORE, CERT_DAYS_AFTER, commonName);
	}

	public static byte[] generateNonce() {
		return GTCrypto.generateNonce();
	}

	public static byte[] sign(byte[] data, byte[] privateKey) {
		return GTCrypto.sign(data, privateKey);
	}

	public static byte[] extractPublicKey(byte[] certificate) {
		return GTCrypto.extractPublicKey(certificate);
	}

	public static boolean verify(byte[] data, byte[] signature, byte[] publicKey) {
		return GTCrypto.verify(data, signature, publicKey);
	}
}
