/*
 * Keeps secrets and passwords in an in-memory client key store, and trusted entries in a separate
 * in-memory trusted store; both are created empty when the object is built. Writes go through the
 * inherited storeChunk into the client store. Reads look up a SecretKeyEntry by alias and return
 * its encoded bytes, and anything else yields null. getKeyStore builds from the trusted store, and
 * getBackupKeyStore builds from the client store.
 */
package securestorage;

import com.garrobex.emalib.util.KeyStoreUtils;
import com.garrobex.emalib.util.SecureByteValue;
import com.garrobex.emalib.util.SecureCharValue;

import keystore.SecureStorageException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

public class InMemorySecretStore extends AbstractSecureStorage {
    /**
     * Holds passwords and byte secrets under their aliases; openClientKeyStore returns this same
     * instance.
     */
    private final KeyStore clientKeyStore;
    /**
     * Source for getKeyStore, and the instance that getTrustedKeyStore returns as is.
     */
    private final KeyStore trustedKeyStore;

    /**
     * Both stores come from a null source with the default password. A failure on either one
     * aborts construction with a SecureStorageException.
     */
    InMemorySecretStore() throws SecureStorageException {
        try {
            clientKeyStore = keyStoreUtil.readKeyStore(null, KeyStoreUtils.emptyPassword);
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
            throw new SecureStorageException("Cannot create empty client keystore", e);
        }
        // A separate try keeps each error message tied to the store that failed; if the first
        // fails, the second is never built.
        try {
            trustedKeyStore = keyStoreUtil.readKeyStore(null, KeyStoreUtils.emptyPassword);
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
            throw new SecureStorageException("Cannot create empty trusted keystore", e);
        }
    }

    @Override
    public KeyStore getKeyStore() throws SecureStorageException {
        try {
            // Works from the trusted store only; the client store, where setSecret and setPassword
            // write, feeds getBackupKeyStore instead.
            return keyStoreUtil.copyTrustedCertificates(trustedKeyStore);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | UnrecoverableEntryException e) {
            throw new SecureStorageException("Error retrieving private ca certificates key store copy", e);
        }
    }

    @Override
    protected KeyStore getTrustedKeyStore() {
        return trustedKeyStore;
    }

    @Override
    public void setPassword(final String alias, final SecureCharValue password) throws SecureStorageException {
        try {
            // The password is stored as its UTF-8 bytes, and getPassword builds a SecureCharValue
            // back from those same bytes. Only KeyStoreException is caught and rewrapped.
            super.storeChunk(openClientKeyStore(), alias, password.getUtf8Bytes());
        } catch (KeyStoreException e) {
            throw new SecureStorageException("Error storing char secret to key store", e);
        }
    }

    @Override
    public KeyStore getBackupKeyStore() throws SecureStorageException {
        try {
            return keyStoreUtil.copyKeyEntries(clientKeyStore);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException | IOException e) {
            throw new SecureStorageException("Error retrieving client key store copy", e);
        }
    }

    @Override
    protected KeyStore openClientKeyStore() {
        // Nothing is opened or loaded; the field created in the constructor is returned every
        // time.
        return clientKeyStore;
    }

    @Override
    public SecureByteValue getSecret(final String alias) throws SecureStorageException {
        try {
            final KeyStore clientKeyStore = openClientKeyStore();
            // A null protection parameter is passed. KeyStore.getEntry returns null for an unknown
            // alias, and null fails the instanceof test below. So a missing alias and an entry of
            // another type both end in a null return, not an exception.
            final KeyStore.Entry storedEntry = clientKeyStore.getEntry(alias, null);
            if (storedEntry instanceof KeyStore.SecretKeyEntry) {
                final KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) storedEntry;
                return new SecureByteValue(secretKeyEntry.getSecretKey().getEncoded());
            }
            return null;
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            throw new SecureStorageException("Error retrieving byte secret from key store", e);
        }
    }

    @Override
    public SecureCharValue getPassword(final String alias) throws SecureStorageException {
        try {
            final KeyStore clientKeyStore = openClientKeyStore();
            final KeyStore.Entry storedEntry = clientKeyStore.getEntry(alias, null);
            if (storedEntry instanceof KeyStore.SecretKeyEntry) {
                final KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) storedEntry;
                // Same lookup as getSecret, but the encoded key bytes are wrapped as a
                // SecureCharValue.
                return new SecureCharValue(secretKeyEntry.getSecretKey().getEncoded());
            }
            return null;
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            throw new SecureStorageException("Error retrieving char secret from key store", e);
        }
    }

    @Override
    public void setSecret(final String alias, final SecureByteValue data) throws SecureStorageException {
        try {
            // Byte secrets go in raw, with no encoding step, unlike setPassword.
            super.storeChunk(openClientKeyStore(), alias, data.getData());
        } catch (KeyStoreException e) {
            throw new SecureStorageException("Error storing byte secret to key store", e);
        }
    }

    @Override
    public String getStoreType() {
        return "InMemory";
    }
}
