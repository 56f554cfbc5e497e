/*
 * Fingerprint handler that plugs BBDAndroidMAuthenticator into the shared handler base and
 * supplies the cipher steps for decryption and encryption. Each obtain method lazily builds one
 * CryptoLogicM: its initCipher sets the cipher mode, and its transform runs doFinal and reports
 * the result to the callback. Decryption takes the salt as the IV, while encryption reads back the
 * IV the cipher generated and packs it with the ciphertext through toBlob. CryptoLogicM also turns
 * authenticator error ids into timeout, lockout, cancel or generic error callbacks.
 */
package com.solmetro.gd.ndkproxy.auth.handler;

import com.solmetro.gd.ndkproxy.auth.GDFingerprintAuthenticationCallback;
import com.solmetro.gd.ndkproxy.auth.GDFingerprintAuthenticationHandler;
import com.solmetro.gd.ndkproxy.auth.android.AuthenticationCallback;
import com.solmetro.gd.ndkproxy.auth.android.BBDAndroidMAuthenticator;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Fingerprint authentication handler backed by {@link BBDAndroidMAuthenticator}.
 */
public class AndroidMFingerprintAuthenticationHandler extends
		AbstractCommonAuthenticationHandler implements
		GDFingerprintAuthenticationHandler {
	public AndroidMFingerprintAuthenticationHandler() throws IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException {
		super();
		bbdAndroidAuthenticator = new BBDAndroidMAuthenticator();
	}

	@Override
	public int getHandlerType() {
		return 196608;
	}

	@Override
	protected CryptoLogic obtainDecryptCryptologic(
			final GDFingerprintAuthenticationCallback callback,
			final byte[] salt, final byte[] ciphertext) {
		// Built once and cached in the inherited field; later calls return that instance, which
		// keeps the callback, salt and ciphertext captured on the first call.
		if (decryptCryptoLogic == null) {
			decryptCryptoLogic = new CryptoLogicM(callback) {
				@Override
				protected void initCipher(Cipher cipher, SecretKey secretKey)
						throws InvalidAlgorithmParameterException,
						InvalidKeyException {
					// The salt bytes are used directly as the IV here.
					cipher.init(Cipher.DECRYPT_MODE, secretKey,
							new IvParameterSpec(salt));
				}

				@Override
				protected void transform(Cipher cipher)
						throws BadPaddingException, IllegalBlockSizeException {
					byte[] plaintext = cipher.doFinal(ciphertext);
					callback.onDecryptSuccess(plaintext);
				}

			};
		}
		return decryptCryptoLogic;
	}

	@Override
	protected CryptoLogic obtainEncryptCryptologic(
			final GDFingerprintAuthenticationCallback callback,
			final byte[] plaintext) {
		if (encryptCryptoLogic == null) {
			encryptCryptoLogic = new CryptoLogicM(callback) {
				@Override
				protected void initCipher(Cipher cipher, SecretKey secretKey) throws InvalidKeyException {
					// No IV is passed, so the cipher generates one, which transform then reads
					// back through getIV.
					cipher.init(Cipher.ENCRYPT_MODE, secretKey);
				}

				@Override
				protected void transform(Cipher cipher)
						throws BadPaddingException, IllegalBlockSizeException {
					byte[] ciphertext = cipher.doFinal(plaintext);
					byte[] iv = cipher.getIV();
					byte[] payload = AndroidMFingerprintAuthenticationHandler.this.toBlob(iv, ciphertext);
					// When toBlob returns null, no success callback is made.
					if (payload != null) {
						callback.onEncryptSuccess(payload);
					}
				}
			};

		}
		return encryptCryptoLogic;
	}

	/**
	 * Adapts authenticator callbacks onto CryptoLogic; the failure, help and success overrides
	 * only delegate to the base.
	 */
	private abstract class CryptoLogicM extends CryptoLogic implements
			AuthenticationCallback {
		public CryptoLogicM(GDFingerprintAuthenticationCallback callback) {
			super(callback);
		}

		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString) {
			// The base handler runs first; any id other than 3, 7 or 5 is forwarded unchanged with
			// its text, so id 1 reaches onAuthenticationError(1, errString).
			super.onAuthenticationError(errMsgId, errString);

			// 3: timeout, 7: lockout, 5: cancelled
			if (errMsgId == 3) {
				getAuthenticationCallback().onAuthenticationTimedOut();
			} else if (errMsgId == 7) {
                getAuthenticationCallback().onSensorLockout();
			}else if (errMsgId != 5) {
				getAuthenticationCallback().onAuthenticationError(errMsgId, errString);
			} else {
				onFingerprintCancelled();
			}
		}

		@Override
		public void onAuthenticationFailed() {
			super.onAuthenticationFailed();
		}

		@Override
		public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
			super.onAuthenticationHelp(helpMsgId, helpString);
		}

		@Override
		public void onAuthenticationSucceeded(Cipher cipher) {
			super.onAuthenticationSucceeded(cipher);
		}
	}

	@Override
	public boolean shouldRestartListenOnError() {
		return false;
	}

	@Override
	public int getUiUnlockType() {
		return 1;
	}

	@Override
	public boolean isListeningForFingerprint() {
		return isListening;
	}

}
