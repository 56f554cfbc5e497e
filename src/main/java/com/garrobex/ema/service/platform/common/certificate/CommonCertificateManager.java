/*
 * Adapts a KeyStoreManager to CredentialStore and leaves the install or removal of a single entry
 * to subclasses through installEntry and uninstallEntry. Plain reads and writes go straight to the
 * backend, and each KeyStoreManagerException is rethrown as CertificateStoreException with the
 * same message and cause. installCertificate validates the config and requires a password for
 * strict user certificates. It then splits a user certificate into single-entry bundles and
 * installs each one, rolls back through uninstallCertificate on store errors, and wipes the
 * password at the end. uninstallCertificate and getEntryList both treat related entries as the
 * base alias followed by alias_1, alias_2 and so on, walking until the first missing one.
 */
package com.garrobex.ema.service.platform.common.certificate;

import android.content.Context;

import app.device2.CertificateConfig;
import app.device2.ServiceException;

import com.garrobex.emalib.util.CertType;
import com.garrobex.emalib.util.KeyStoreUtils;
import com.garrobex.emalib.util.SecureByteValue;
import com.garrobex.emalib.util.SecureCharValue;

import keystore.KeyStoreManager;
import keystore.KeyStoreManagerException;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import errors.CertificateInstallException;
import errors.CertificateListException;
import errors.CertificateStoreException;
import errors.KeyStoreAccessException;

import logging.ReportLogger;

public abstract class CommonCertificateManager implements CredentialStore {
	
	protected final Context context;
	/**
	 * Every read and write below delegates to this KeyStoreManager; its exceptions are rewrapped
	 * rather than passed through.
	 */
	protected final KeyStoreManager backend;
	protected final ReportLogger logger = ReportLogger.getInstance();	
	
	public CommonCertificateManager(Context context, KeyStoreManager backend) {
		this.context = context;
		this.backend = backend;
	}
	
	@Override
	public CredentialStore.State getState(boolean forceCheck) {
		// Reports READY unconditionally and ignores forceCheck; setState below keeps no state to
		// change.
		return CredentialStore.State.READY;
	}

	@Override
	public void setState(CredentialStore.State state) {}

	@Override
	public boolean isAvailable(boolean retry) {
		return true;
	}
	
	public void initialize() {
		logger.log(ReportLogger.infoLevel, getClass(), "Default empty certificate manager initialization");
	}

	protected final void throwListError(String msg) throws CertificateListException {
		throw new CertificateListException(msg);
	}

	protected final void throwStoreError(String msg, Throwable cause) throws CertificateStoreException {
		throw new CertificateStoreException(msg, cause);
	}
	
	/**
	 * Throws a checked CertificateStoreException through sneakyThrow, so it can be called from
	 * methods such as installCertificate whose signatures declare no checked exceptions.
	 */
	protected final void throwError(String msg) {
		try {
			throw new CertificateStoreException(msg);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	@Override
	public Certificate getCertificate(String alias) throws CertificateStoreException {
		try {
			return backend.getCertificate(alias);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
		// Reached only in the compiler's view: throwStoreError always throws, but its void return
		// type means the method still needs a return statement.
		return null;
	}
	
	@Override
	public Certificate[] getCertificateChain(String alias) throws CertificateStoreException {
		try {
			return backend.getCertificateChain(alias);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
		return null;
	}
	
	@Override
	public SecureByteValue getSecret(String alias) throws CertificateStoreException {
		try {
			return backend.getSecret(alias);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
		return null;
	}

	@Override
	public SecureCharValue getPassword(String alias) throws CertificateStoreException {
		try {
			return backend.getPassword(alias);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
		return null;
	}
	
	@Override
	public Key getPrivateKey(String alias) throws CertificateStoreException {
		try {
			return backend.getKey2(alias);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
		return null;
	}
	
	@Override
	public PrivateKey loadPrivateKey(String alias) throws CertificateStoreException {
		try {
			return backend.getPrivateKey(alias);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
		return null;
	}
	
	@Override
	public CertificateConfig getEntry(String alias) throws CertificateStoreException {
		try {
			return backend.getEntry2(alias);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
		return null;
	}

	@Override
	public void setEntry(CertificateConfig certificate) throws CertificateStoreException {
		try {
			backend.saveConfig(certificate);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
	}

	@Override
	public void removeAccessToCertificate(String alias, String otherPid, int mode, String certname) throws CertificateStoreException {
		throwError("removeAccessToCertificate method is not supported by CommonCertificateManager");
	}

	@Override
	public void allowAccessToCertificate(String alias, String otherPid, int mode, String certname) throws CertificateStoreException {
		throwError("allowAccessToCertificate method is not supported by CommonCertificateManager");
	}

	@Override
	public void reset() {}

	/**
	 * The entries live in the backend's keystore, which outlasts the process.
	 */
	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public String getStoreName() {
		return backend.getStoreType();
	}

	@Override
	public boolean hasEntry(String alias) {
		// Always false, whatever the backend holds.
		return false;
	}

	@Override
	public void clearEntry(String alias) {}

	@Override
	public boolean isConfigValid(CertificateConfig certificate, boolean checkPassword) {
		// Alias and type must be set. With checkPassword true the encoded certificate data must
		// also be present, so uninstall (false) accepts a config with no data while install (true)
		// does not.
		return certificate != null && (!checkPassword || certificate.encoded != null)
				&& certificate.certType != null && certificate.alias != null;
	}
	
	@Override
	public void setPassword(String alias, SecureCharValue password) throws CertificateStoreException {
		try {
			backend.setPassword(alias, password);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
	}
	
	@Override
	public void setSecret(String alias, SecureByteValue secret) throws CertificateStoreException {
		try {
			backend.setSecret(alias, secret);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
	}

	@Override
	public final void uninstallCertificate(CertificateConfig certificate) throws CertificateStoreException {
		if (!isConfigValid(certificate, false)) {
			// throwError always throws, so uninstallEntry is never reached with an invalid config.
			throwError("Certificate uninstall parameters are invalid or credential store state is not READY");
		}
		uninstallEntry(certificate);
		if (certificate.certType == CertType.USER) {
			// Related entries are stored under the alias with the suffixes _1, _2, ...
			for (int index = 1; true; index++) {
				String alias = certificate.alias + "_" + index;
				boolean available;
				CertificateConfig entry;
				// The walk stops at the first suffix whose lookup fails or whose entry has no
				// encoded data: with vpn_1 and vpn_2 stored, both are removed and the walk stops
				// at vpn_3. Lookup failures are swallowed, so only uninstallEntry failures reach
				// the caller.
				try {
					entry = getEntry(alias);
					// The fetched entry's password is wiped before the entry is checked and
					// removed.
					entry.getPassword().wipe();
					available = entry.encoded != null;
				} catch (CertificateStoreException ignored) {
					break;
				}
				if (!available) {
					break;
				}
				uninstallEntry(entry);
			}
		}
	}

	@Override
	public void removeCertificate(String alias) throws CertificateStoreException {
		// Builds a USER config with no data so that the validity check, with checkPassword false,
		// passes and the suffixed entries are removed too.
		uninstallCertificate(new CertificateConfig(alias, (String) null, CertType.USER, (String) null, false));
	}

	public void removeFromStore(List<String> aliases) {
		logger.log(ReportLogger.warningLevel, getClass(), "RemoveFromCCM method is not supported on this device platform");
	}

	private CertificateConfig checkPasswordAvailable(CertificateConfig certificate) throws CertificateStoreException {
		// Only strict USER certificates need a non-empty password; every other config is returned
		// unchanged.
		if (certificate.certType == CertType.USER && certificate.strict) {
			if (certificate.getPassword().isEmpty()) {
				logger.log(ReportLogger.infoLevel, getClass(), "Query user for password needed for encrypted certificate " + certificate.alias);
				throw new CertificateStoreException("Cannot retrieve user certificate password for alias " + certificate.alias);
			}
		}
		return certificate;
	}
	
	@Override
	public final void installCertificate(CertificateConfig certificate) {
		// Any Throwable, checked or not, is rethrown as is through sneakyThrow, since the
		// signature declares no exceptions.
		try {
			if (!isConfigValid(certificate, true)) {
				throwError("Certificate install parameters are invalid for certificate " + certificate.alias);
			}
			certificate = checkPasswordAvailable(certificate);
			try {
				if (certificate.certType == CertType.USER) {
					List<CertificateConfig> certs = null;
					try {
						// A USER certificate is split into bundles that each hold one entry, and
						// each bundle is installed separately below.
						certs = new KeyStoreUtils().splitIntoSingleEntryBundles(certificate);
					} catch (KeyStoreException ex) {
						throw new KeyStoreAccessException(ex.getMessage());
					} catch (NoSuchAlgorithmException | CertificateException | IOException | UnrecoverableEntryException ex) {
						throwStoreError("Exception while retrieving keystore entries. Certificate install parameters are invalid for certificate " + certificate.alias, ex);
					}
					if (certs != null && !certs.isEmpty()) {
						try {
							for (CertificateConfig cert : certs) {
								installEntry(cert);
							}
						} catch (CertificateInstallException | KeyStoreAccessException ex) {
							throw ex;
						} catch (CertificateStoreException ex) {
							uninstallCertificate(certificate);
							throwStoreError("Certificate install parameters are invalid for alias " + certificate.alias, ex);
						}
					} else {
						// An empty or missing bundle list leaves nothing to install, so the
						// certificate is rejected.
						throwError("Certificate install parameters are invalid: empty certificate data for alias " + certificate.alias);
					}
				} else {
					installEntry(certificate);
				}
			} finally {
				// Runs on success and failure alike, so the config's password is wiped once the
				// install ends.
				if (certificate.getPassword() != null) {
					certificate.getPassword().wipe();
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public List<CertificateConfig> getEntryList(String alias) throws CertificateListException {
		List<CertificateConfig> entryList = new ArrayList<CertificateConfig>();
		boolean more = true;
		// Index 0 reads the base alias and later indexes read alias_1, alias_2 and so on. A
		// failure at index 0 throws, while a later failure only ends the list: with vpn and vpn_1
		// stored, the read of vpn_2 fails and two entries are returned.
		for (int index = 0; more; index++) {
			String target = alias;
			if (index > 0) {
				target = alias + "_" + index;
			}
			try {
				entryList.add(backend.getEntry2(target));
			} catch (ServiceException ex) {
				if (index == 0) {
					throwListError("Exception occurred while processing the certificate list: " + ex.getMessage());
				} else {
					more = false;
				}
			}
		}
		return entryList;
	}
	
	@Override
	public final void loadKeyStore(KeyStore ks) throws CertificateStoreException {
		try {
			backend.loadKeyStore(ks);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
	}

	@Override
	public final void saveKeyStore(KeyStore ks) throws CertificateStoreException {
		try {
			// Saving hands the keystore to the backend's restoreKeyStore.
			backend.restoreKeyStore(ks);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
	}
	
	@Override
	public void deleteEntry(String alias) throws CertificateStoreException {
		try {
			backend.removeCertificate(alias);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
	}

	@Override
	public KeyStore exportKeyStore() throws CertificateStoreException {
		try {
			// Returns the backend's main keystore, while getKeyStore below returns its backup
			// keystore.
			return backend.getKeyStore();
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
		return null;
	}
	
	public void addToStore(List<String> aliases) {
		logger.log(ReportLogger.warningLevel, getClass(), "AddtoCCM method is not supported on this device platform");
	}
	
	@Override
	public KeyStore getKeyStore() throws CertificateStoreException {
		try {
			return backend.getBackupKeyStore();
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
		return null;
	}

	@Override
	public void installKeyEntry(String alias, Key key, Certificate[] certs, boolean encrypted)
			throws CertificateStoreException {
		try {
			backend.setKeyEntry(alias, key, certs, encrypted);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
	}

	@Override
	public void installTrustedCertificate(String alias, Certificate certificate) throws CertificateStoreException {
		try {
			backend.setCertificate(alias, certificate);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
	}

	@Override
	public void unlockEntry(String alias) throws CertificateStoreException {
		try {
			backend.unlockEntry(alias);
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
	}

	@Override
	public void load() throws CertificateStoreException {
		try {
			backend.load();
		} catch (KeyStoreManagerException ex) {
			throwStoreError(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Removes one entry from the platform store; uninstallCertificate calls it for the base alias
	 * and again for each suffixed entry it finds.
	 */
	protected abstract void uninstallEntry(CertificateConfig certificate) throws CertificateStoreException;
	
	/**
	 * Installs one entry; installCertificate calls it once per bundle for USER certificates and
	 * once for the whole config otherwise.
	 */
	protected abstract void installEntry(CertificateConfig certificate) throws CertificateStoreException;
	
}
