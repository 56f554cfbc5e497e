/*
 * Starts the certificate install activity with the certificate's alias, encoded data, type and
 * password as extras. It then blocks the calling thread on the class monitor until publishResult
 * reports an outcome or five minutes pass. The two static fields carry that outcome between
 * threads: launch resets them, publishResult sets them, and a null error afterwards means success.
 * Any error, including a timeout or missing arguments, surfaces as CertificateStoreException.
 */
package com.garrobex.ema.service.platform.common.certificate;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import app.device2.CertificateConfig;

import errors.CertificateStoreException;

public final class CertificateInstallLauncher {
	
	private static String installError;
	
	private static volatile boolean resultReady;
	
	private CertificateInstallLauncher() {}
	
	static void publishResult(final String error) {
		synchronized (CertificateInstallLauncher.class) {
			installError = error;
			resultReady = true;
			// Wakes the waiter in awaitResult; setting resultReady first lets its loop condition
			// tell a real result from a spurious wakeup.
			CertificateInstallLauncher.class.notify();
		}
	}
	
	private static void awaitResult() {
		synchronized (CertificateInstallLauncher.class) {
			final long deadline = System.currentTimeMillis() + 300000L;
			try {
				// wait up to five minutes for the install activity to report back
				long remaining = 300000L;
				// The remaining > 0 guard matters because wait(0) would block with no time limit
				// once the deadline has passed.
				while (!resultReady && remaining > 0) {
					CertificateInstallLauncher.class.wait(remaining);
					remaining = deadline - System.currentTimeMillis();
				}
			} catch (InterruptedException ex) {
				// Restores the interrupt flag; with no result yet, the check below sets installError.
				Thread.currentThread().interrupt();
			}
			if (!resultReady) {
				installError = "Certificate install did not complete";
			}
		}
	}

	public static void launch(Context context, CertificateConfig certificate) throws CertificateStoreException {
		if (context != null && certificate != null) {
			// Cleared before the activity starts so that a result left over from an earlier launch
			// is not taken for this one.
			installError = null;
			resultReady = false;
			final Intent intent = new Intent(context, CertificateInstallActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("CERTIFICATE_NAME", certificate.alias);
			intent.putExtra("CERTIFICATE_DATA", certificate.encoded);
			intent.putExtra("CERTIFICATE_TYPE", (Parcelable) certificate.certType);
			intent.putExtra("CERTIFICATE_PASSWORD", certificate.getPassword());
			context.startActivity(intent);
			awaitResult();
		} else {
			installError = "Invalid certificate install parameters";
		}
		// A wait that ends with no result sets installError, so an exception is thrown.
		if (installError != null) {
			throw new CertificateStoreException(installError);
		}
	}
}
