/*
 * Keeps secrets, passwords and encoded secret keys as GCM-encrypted, Base64-encoded strings in the
 * database's secret-data profile, keyed by alias, while key entries and certificates go through
 * the platform "AndroidKeyStore" by way of the superclass. Writes go through saveEncryptedSecret,
 * which encrypts, encodes and saves the profile. Reads go through decryptSecret, which reverses
 * those steps. A private key is returned only if the key store still has an entry for the alias,
 * and its bytes come from the secret stored under the same alias. upgradeEncryption moves stored
 * values from the legacy scheme to GCM, and both key-store copy methods refuse with an exception.
 */
package securestorage;

import android.text.TextUtils;
import android.util.Base64;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.SecretDataProfile;
import com.garrobex.emalib.util.CryptoHelper;
import com.garrobex.emalib.util.SecureByteValue;
import com.garrobex.emalib.util.SecureCharValue;

import keystore.SecureStorageException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.Map;

import logging.ReportLogger;

public class AndroidKeyStoreBackend extends AbstractSecureStorage {

    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Shared by every encrypt and decrypt path, so GCM and legacy handling stay consistent across
     * all aliases.
     */
    private final CryptoHelper crypto = new CryptoHelper();
    private final Db db;

    AndroidKeyStoreBackend(Db db) {
        this.db = db;
    }

    /**
     * Overwrites any earlier value for the alias. Unlike the read paths, the profile here comes
     * from getProfileByType and is used without a null check.
     */
    private void saveEncryptedSecret(String alias, byte[] secret) throws SecureStorageException {
        final byte[] encrypted;
        try {
            encrypted = this.crypto.encryptGcm(secret);
        } catch (GeneralSecurityException e) {
            throw new SecureStorageException("Cannot encrypt secret with alias " + alias, e);
        }
        // Flag 0 is Base64.DEFAULT, the same flag the decode calls use. The output is ASCII, so
        // the default charset of new String does not change it.
        final String encodedSecret = new String(Base64.encode(encrypted, 0));
        SecretDataProfile secretDataProfile = this.db.getProfileByType(DbEnum.SECRET_DATA);
        secretDataProfile.setSecretEntryValue(alias, encodedSecret);
        this.db.saveProfile(secretDataProfile);
    }

    /**
     * Returns null both when the profile is absent and when the alias has no entry, so callers
     * cannot tell the two apart.
     */
    private String loadEncryptedSecret(String alias) {
        SecretDataProfile secretDataProfile = this.db.getProfile(DbEnum.SECRET_DATA);
        if (secretDataProfile != null) {
            return secretDataProfile.getSecretEntryValue(alias);
        }
        return null;
    }

    private byte[] decryptSecret(String alias) throws SecureStorageException {
        final String encoded = this.loadEncryptedSecret(alias);
        // TextUtils.isEmpty treats null and "" alike, so both a missing entry and an empty stored
        // value end up here.
        if (TextUtils.isEmpty(encoded)) {
            throw new SecureStorageException("No secret with alias " + alias + " is persisted");
        }

        final byte[] rawSecret;
        try {
            rawSecret = this.crypto.decryptGcm(Base64.decode(encoded, 0));
        } catch (GeneralSecurityException e) {
            throw new SecureStorageException("Cannot decrypt secret with alias " + alias, e);
        }

        return rawSecret;
    }

    @Override
    public void setKeyEntry(String alias, Key key, final Certificate[] certificates, boolean inAndroidKeyStore) throws SecureStorageException {
        if (inAndroidKeyStore) {
            SecureCharValue secretValue = new SecureCharValue(key.getEncoded());
            try {
                this.saveEncryptedSecret(alias, secretValue.getUtf8Bytes());
            } finally {
                // The wipe is in finally, so the plain copy is cleared even if encryption throws.
                secretValue.wipe();
            }
        }

        super.storePrivateKey(alias, key, certificates);
    }

    @Override
    public KeyStore getKeyStore() throws SecureStorageException {
        throw new SecureStorageException("Cannot copy trust key store.");
    }

    @Override
    public void setPassword(String alias, SecureCharValue password) throws SecureStorageException {
        // The password is stored as its UTF-8 bytes. The caller's value is not wiped here.
        this.saveEncryptedSecret(alias, password.getUtf8Bytes());
    }

    @Override
    public KeyStore getBackupKeyStore() throws SecureStorageException {
        throw new SecureStorageException("Cannot copy client key store.");
    }

    /**
     * Only checks that a value exists. An empty string counts as present even though decryptSecret
     * would reject it.
     */
    boolean hasSecret(String alias) {
        SecretDataProfile secretDataProfile = this.db.getProfile(DbEnum.SECRET_DATA);
        return (secretDataProfile != null && secretDataProfile.getSecretEntryValue(alias) != null);
    }

    /**
     * Runs two passes. First, each non-empty entry is decrypted with the legacy scheme,
     * re-encrypted with GCM and saved right away, so entries converted before a failure stay
     * converted. An entry that fails is logged and left unchanged. Second, each alias in the
     * AndroidKeyStore that has a stored value is run through legacy decryption.
     */
    public void upgradeEncryption() {
        this.logger.log(ReportLogger.infoLevel, AndroidKeyStoreBackend.class, "Updating encryption on client upgrade");
        SecretDataProfile secretDataProfile = this.db.getProfile(DbEnum.SECRET_DATA);
        String encoded;
        if (secretDataProfile != null) {
            for (Map.Entry<String, String> entry : secretDataProfile.getSecretEntries().entrySet()) {
                if (entry.getValue() != null && entry.getValue().length() > 0) {
                    try {
                        byte[] encrypted = this.crypto.encryptGcm(this.crypto.decryptLegacy(Base64.decode(entry.getValue(), 0)));
                        encoded = new String(Base64.encode(encrypted, 0));
                        secretDataProfile.setSecretEntryValue(entry.getKey(), encoded);
                        this.db.saveProfile(secretDataProfile);
                    } catch (GeneralSecurityException e) {
                        this.logger.log(ReportLogger.warningLevel, AndroidKeyStoreBackend.class, "Unable to re-encrypt data for " + entry.getKey());
                    }
                }
            }
        }
        try {
            KeyStore androidKeyStore = this.loadAndroidKeyStore();
            // Skips listing aliases when the key store holds no entries.
            if (androidKeyStore.size() > 0) {
                Enumeration<String> aliases = androidKeyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    encoded = this.loadEncryptedSecret(alias);
                    if (encoded != null && encoded.length() > 0) {
                        // Result is not used
                        this.crypto.decryptLegacy(Base64.decode(this.loadEncryptedSecret(alias), 0));
                    }
                }
            }
        } catch (SecureStorageException | KeyStoreException e) {
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public SecureByteValue getSecret(String alias) throws SecureStorageException {
        return new SecureByteValue(this.decryptSecret(alias));
    }

    @Override
    public SecureCharValue getPassword(String alias) throws SecureStorageException {
        return new SecureCharValue(this.decryptSecret(alias));
    }

    @Override
    public void setSecret(String alias, SecureByteValue data) throws SecureStorageException {
        this.saveEncryptedSecret(alias, data.getData());
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws SecureStorageException {
        if (this.getKey2(alias) == null) {
            throw new SecureStorageException("Key with alias " + alias + " is not present in the private client keystore");
        }

        // Starts as null so the finally block skips the wipe when decryptSecret throws before
        // assignment.
        SecureCharValue decryptedKey = null;
        try {
            decryptedKey = new SecureCharValue(this.decryptSecret(alias));
            return this.crypto.decodePrivateKey(decryptedKey.getUtf8Bytes());
        } catch (GeneralSecurityException e) {
            throw new SecureStorageException("Error generating private key instance with alias " + alias, e);
        } finally {
            if (decryptedKey != null) {
                decryptedKey.wipe();
            }
        }
    }

    @Override
    protected void clearClientEntries() throws SecureStorageException {
        try {
            this.keyStoreUtil.removeKeyEntries(this.loadAndroidKeyStore());
            SecretDataProfile secretDataProfile = this.db.getProfile(DbEnum.SECRET_DATA);
            if (secretDataProfile != null && secretDataProfile.hasParams()) {
                secretDataProfile.clearParams();
                this.db.saveProfile(secretDataProfile);
            }
        } catch (KeyStoreException e) {
            throw new SecureStorageException("Error clearing private keys or secrets", e);
        }
    }

    @Override
    public String getStoreType() {
        return "AndroidKeyStore";
    }

    @Override
    protected KeyStore getTrustedKeyStore() throws SecureStorageException {
        return this.loadAndroidKeyStore();
    }

    @Override
    protected char[] getKeyStorePassword() {
        DirectBootProfile directBootDataProfile = this.db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        if (directBootDataProfile.getToken() == null) {
            return null;
        }
        return directBootDataProfile.getToken().toCharArray();
    }

    @Override
    protected KeyStore openClientKeyStore() throws SecureStorageException {
        return this.loadAndroidKeyStore();
    }

    /**
     * Returns a new instance on every call. load(null) is the usual way to open this provider,
     * which takes no stream or password. Each checked failure becomes a SecureStorageException.
     */
    KeyStore loadAndroidKeyStore() throws SecureStorageException {
        try {
            KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            androidKeyStore.load(null);
            return androidKeyStore;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            throw new SecureStorageException("AndroidKeyStore cannot be created.", e);
        }
    }

    @Override
    protected void storeSecretKey(String alias, Key key) throws SecureStorageException {
        SecureCharValue secretValue=null;
        try{
              secretValue = new SecureCharValue(key.getEncoded());
              this.saveEncryptedSecret(alias, secretValue.getUtf8Bytes());
        } finally {
            if (secretValue !=null){
                secretValue.wipe();
            }
        }
    }
}
