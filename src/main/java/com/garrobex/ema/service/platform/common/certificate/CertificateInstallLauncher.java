package com.garrobex.ema.service.platform.common.certificate;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import app.device2.CertificateConfig;

import errors.CertificateStoreException;

/**
 * All state is static, so only one install can be pending at a time. installError and the class
 * monitor are shared.
 */
public final class CertificateInstallLauncher {
	
	private static String installError;
	
	private CertificateInstallLauncher() {}
	
	/**
	 * Reports the install outcome, where null means success, and wakes the thread waiting in
	 * awaitResult.
	 */
	static void publishResult(final String error) {
		synchronized (CertificateInstallLauncher.class) {
			installError = error;
			CertificateInstallLauncher.class.notify();
		}
	}
	
	private static void awaitResult() {
		synchronized (CertificateInstallLauncher.class) {
			try {
				// wait up to five minutes for the install activity to report back
				CertificateInstallLauncher.class.wait(300000L);
			} catch (InterruptedException ex) {
				// Restores the interrupt flag; launch then reports whatever installError holds at
				// that point.
				Thread.currentThread().interrupt();
			}
		}
	}

	public static void launch(Context context, CertificateConfig certificate) throws CertificateStoreException {
		if (context != null && certificate != null) {
			// Cleared first so an earlier failure is not reported for this install.
			installError = null;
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
			// Raised through the same throw below as install errors.
			installError = "Invalid certificate install parameters";
		}
		// A wait that ends with no result leaves installError null, so no exception is thrown.
		if (installError != null) {
			throw new CertificateStoreException(installError);
		}
	}
}
