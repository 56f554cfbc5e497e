/*
 * Exposes a KeyStoreManager through the CredentialStore interface. Key, certificate, secret and
 * password reads and writes, and keystore load, save and export, all pass straight to the backend,
 * and each KeyStoreManagerException is rethrown as CertificateStoreException with the same message
 * and cause. Certificate-level operations fail at once without touching the backend: install,
 * uninstall, remove, access control and entry lookup. The query methods describe a fixed store
 * that is ready, available, not persistent and has no name, reports no entries and rejects every
 * config. The backend is the only field, so setState, reset and clearEntry do nothing.
 */
package com.garrobex.ema.service.platform.common.certificate;

import app.device2.CertificateConfig;

import com.garrobex.emalib.util.SecureByteValue;
import com.garrobex.emalib.util.SecureCharValue;

import keystore.KeyStoreManager;
import keystore.KeyStoreManagerException;

import errors.CertificateStoreException;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

/**
 * Credential store backed by a {@link KeyStoreManager}; installing and
 * uninstalling certificates is not supported.
 */
public final class InMemoryCertificateManager
    implements CredentialStore {

    /**
     * Sole state of the class; every supported operation forwards to it.
     */
    private final KeyStoreManager backend;

    /**
     * Create new instance.
     * @param backend Store implementation wrapped by this interface.
     */
    public InMemoryCertificateManager(final KeyStoreManager backend) {
        this.backend = backend;
    }

    /**
     * Keeps the backend's message and passes the exception as cause, so callers see both.
     */
    private void throwBackendError(Exception cause)
            throws CertificateStoreException {

        throw new CertificateStoreException(cause.getMessage(), cause);
    }

    /**
     * Used by each operation this class rejects; it never reaches the backend.
     */
    private void throwUnsupported(String msg)
            throws CertificateStoreException {

        throw new CertificateStoreException(msg);
    }

    /**
     * {@inheritDoc}
     * Not supported by this implementation.
     */
    @Override
    public void removeAccessToCertificate(String certificateName, String otherPid,
            int acl, String otherName)
            throws CertificateStoreException {

        throwUnsupported(
                "removeAccessToCertificate method is not supported by InMemoryCertificateManager");
    }

    /**
     * {@inheritDoc}
     * This implementation has no state.
     */
    @Override
    public void setState(CredentialStore.State state) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void installKeyEntry(String alias, Key key, Certificate[] certificates, boolean wipe)
            throws CertificateStoreException {

        try {
            // The boolean is passed to the backend unchanged.
            backend.setKeyEntry(alias, key, certificates, wipe);
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void installTrustedCertificate(String alias, Certificate certificate)
            throws CertificateStoreException {

        try {
            backend.setCertificate(alias, certificate);
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SecureCharValue getPassword(String alias)
            throws CertificateStoreException {

        try {
            return backend.getPassword(alias);
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
        // Reached only in the compiler's view: throwBackendError always throws, but the method
        // still needs a return after the catch.
        return null;
    }

    /**
     * {@inheritDoc}
     * Not supported by this implementation.
     */
    @Override
    public boolean hasEntry(String alias) {
        // Returns false for any alias, even one the backend holds.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrivateKey loadPrivateKey(String alias)
            throws CertificateStoreException {
        
        try {
            return backend.getPrivateKey(alias);
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteEntry(String alias)
            throws CertificateStoreException {

        try {
            backend.removeCertificate(alias);
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
    }

    /**
     * {@inheritDoc}
     * Not supported by this implementation.
     */
    @Override
    public void allowAccessToCertificate(String certificateName, String otherPid,
            int acl, String otherName)
            throws CertificateStoreException {

        throwUnsupported(
                "allowAccessToCertificate method is not supported by InMemoryCertificateManager");
    }

    /**
     * {@inheritDoc}
     * Not supported by this implementation.
     */
    @Override
    public boolean isConfigValid(CertificateConfig certConfig, boolean checkPassword) {
        // Rejects every config, including null, so any validity check made through this store
        // fails.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Certificate[] getCertificateChain(String alias)
            throws CertificateStoreException {

        try {
            return backend.getCertificateChain(alias);
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SecureByteValue getSecret(String alias)
            throws CertificateStoreException {

        try {
            return backend.getSecret(alias);
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KeyStore exportKeyStore()
            throws CertificateStoreException {

        try {
            return backend.getKeyStore();
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSecret(String alias, SecureByteValue secret)
            throws CertificateStoreException {

        try {
            backend.setSecret(alias, secret);
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
    }

    /**
     * {@inheritDoc}
     * This implementation is always available.
     */
    @Override
    public boolean isAvailable(boolean warnOnError) {
        // Ignores warnOnError and never reports the store as unavailable.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Key getPrivateKey(String alias)
            throws CertificateStoreException {

        try {
            return backend.getKey2(alias);
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CredentialStore.State getState(boolean forceCheck) {
        // READY on every call, whatever forceCheck says.
        return CredentialStore.State.READY;
    }

    /**
     * {@inheritDoc}
     * Not supported by this implementation.
     */
    @Override
    public void uninstallCertificate(CertificateConfig certConfig)
            throws CertificateStoreException {

        throwUnsupported(
                "uninstallCertificate method is not supported by InMemoryCertificateManager");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KeyStore getKeyStore()
            throws CertificateStoreException {

        try {
            // Returns the backend's backup keystore, while exportKeyStore returns its main
            // keystore.
            return backend.getBackupKeyStore();
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     * This implementation is not persistent.
     */
    @Override
    public boolean isPersistent() {
        // False here, while CommonCertificateManager reports true for its store.
        return false;
    }

    /**
     * {@inheritDoc}
     * This implementation has no name.
     */
    @Override
    public String getStoreName() {
        // Null, so callers that show or compare the store name must handle a missing value.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void load()
            throws CertificateStoreException {

        try {
            backend.load();
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
    }
    
    /**
     * {@inheritDoc}
     * Not supported by this implementation.
     */
    @Override
    public void installCertificate(CertificateConfig certConfig)
            throws CertificateStoreException {
        throwUnsupported(
                "installCertificate method is not supported by InMemoryCertificateManager");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPassword(String alias, SecureCharValue password)
            throws CertificateStoreException {
        try {
            backend.setPassword(alias, password);
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
    }

    /**
     * {@inheritDoc}
     * Not supported by this implementation.
     */
    @Override
    public void removeCertificate(String alias)
            throws CertificateStoreException {
        throwUnsupported(
                "uninstallCertificate method is not supported by InMemoryCertificateManager");
    }

    /**
     * {@inheritDoc}
     * Not supported by this implementation.
     */
    @Override
    public CertificateConfig getEntry(String alias)
            throws CertificateStoreException {
        // Entry lookup is rejected, so no CertificateConfig is ever built from the backend here.
        throwUnsupported("getCertificateData method is not supported on this device platform");
        return null;
    }

    /**
     * {@inheritDoc}
     * Not supported by this implementation.
     */
    @Override
    public List<CertificateConfig> getEntryList(String alias)
            throws CertificateStoreException {
        // Suffixed entry lists are not walked either; the call fails before any backend access.
        throwUnsupported("getCertificateData method is not supported on this device platform");
        return null;
    }

    /**
     * {@inheritDoc}
     * This implementation has no state.
     */
    @Override
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadKeyStore(KeyStore keystore)
            throws CertificateStoreException {

        try {
            backend.loadKeyStore(keystore);
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveKeyStore(KeyStore keystore)
            throws CertificateStoreException {

        try {
            // Saving delegates to the backend's restoreKeyStore, just as loading delegates to its
            // loadKeyStore.
            backend.restoreKeyStore(keystore);
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
    }

    /**
     * {@inheritDoc}
     * This implementation has no state.
     */
    @Override
    public void clearEntry(String alias) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlockEntry(String alias)
            throws CertificateStoreException {

        try {
            // Unlocking is left entirely to the backend; this class keeps no lock state of its
            // own.
            backend.unlockEntry(alias);
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Certificate getCertificate(String alias)
            throws CertificateStoreException {

        try {
            // Whatever the backend returns is passed back unchanged; only its
            // KeyStoreManagerException is translated.
            return backend.getCertificate(alias);
        } catch (KeyStoreManagerException ex) {
            throwBackendError(ex);
        }
        return null;
    }
}
