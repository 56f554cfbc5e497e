/*
 * Pairs an AndroidKeyStoreBackend built on the same Db with the platform "TimaKeyStore", which the
 * superclass uses as both its trusted and its client key store. Every write shown is delegated to
 * the Android backend. Reads try that backend first and fall back to the superclass on a null
 * result or a missing secret. Removals go to both stores, and on the superclass side secret and
 * entry aliases are shortened first. deleteMatchingKeys removes TimaKeyStore key entries whose
 * aliases end in a given base plus "_sl" or "_sd".
 */
package securestorage;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.emalib.util.SecureByteValue;
import com.garrobex.emalib.util.SecureCharValue;

import keystore.SecureStorageException;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Set;

public class TimaKeyStoreBackend extends AbstractSecureStorage {

    private final AndroidKeyStoreBackend androidStore;

    TimaKeyStoreBackend(Db db) {
        this.androidStore = new AndroidKeyStoreBackend(db);
    }

    // Aliases longer than 38 chars keep their tail, suffixed with the alias hash
    private String shortenAlias(String alias) {
        // Aliases of up to 38 characters pass through unchanged, so the result never exceeds 38.
        if (alias.length() <=38) {
            return alias;
        }
        String isuffix = String.valueOf(alias.hashCode());
        // Example: with a 40-character alias and hash string "12345", the last 33 characters are
        // kept and the hash is appended, giving 38. A negative hash such as "-123456789" keeps the
        // last 28 characters. The result is always exactly 38 characters.
        return alias.substring(alias.length() - (38 - isuffix.length())) + isuffix;
    }

    /**
     * An empty set gives false. The test is endsWith, so "xfoo_sl" also matches the base "foo".
     */
    private boolean isSecretAlias(Set<String> bases, String entryAlias) {
        for (String base :bases){
            if (entryAlias.endsWith(base+"_sl")) {
                return true;
            }
            if (entryAlias.endsWith(base+"_sd")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Certificate getCertificate(String alias) throws SecureStorageException {
        Certificate certificate = this.androidStore.getCertificate(alias);
        // Falls back to the TimaKeyStore only when the Android backend returns null.
        return certificate == null ? super.getCertificate(alias) : certificate;
    }

    @Override
    public void load() throws SecureStorageException {
        // The Android backend is loaded before the superclass.
        this.androidStore.load();
        super.load();
    }

    @Override
    public KeyStore getKeyStore() throws SecureStorageException {
        throw new SecureStorageException("Cannot copy TIMA KeyStore private CA certificate information");
    }

    @Override
    public void setPassword(String alias, SecureCharValue password) throws SecureStorageException {
        this.androidStore.setPassword(alias, password);
    }

    @Override
    public KeyStore getBackupKeyStore() throws SecureStorageException {
        throw new SecureStorageException("Cannot copy TIMA KeyStore private key information");
    }

    @Override
    public void removeKey(String alias) throws SecureStorageException {
        this.androidStore.removeKey(alias);
        // Both stores get the full alias here, unlike removeEntry and removeSecret, which shorten
        // it for the superclass.
        super.removeKey(alias);
    }

    @Override
    public void removeEntry(String alias) throws SecureStorageException {
        this.androidStore.removeEntry(alias);
        // The Android backend gets the full alias and the TimaKeyStore gets the shortened form.
        super.removeEntry(shortenAlias(alias));
    }

    @Override
    public void setCertificate(String alias, Certificate certificate) throws SecureStorageException {
        this.androidStore.setCertificate(alias, certificate);
    }

    @Override
    public void storePrivateKey(String alias, Key key, Certificate[] chain) throws SecureStorageException {
        this.androidStore.storePrivateKey(alias,key,chain);
    }

    KeyStore loadTimaKeyStore() throws SecureStorageException {
        KeyStore timaKeyStore=null;
        try{
            timaKeyStore= KeyStore.getInstance("TimaKeyStore");
            timaKeyStore.load(null);
            return timaKeyStore;
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e){
            throw new SecureStorageException("Cannot load TIMA KeyStore",e);
        }
    }

    @Override
    public Certificate[] getCertificateChain(String alias) throws SecureStorageException {
        Certificate[] chain = this.androidStore.getCertificateChain(alias);
        return chain == null ? super.getCertificateChain(alias) : chain;
    }

    @Override
    public SecureByteValue getSecret(String alias) throws SecureStorageException {
        // The gate is hasSecret, so a stored empty value still takes the Android path.
        return this.androidStore.hasSecret(alias) ? this.androidStore.getSecret(alias) : super.getSecret(shortenAlias(alias));
    }

    @Override
    public SecureCharValue getPassword(String alias) throws SecureStorageException {
        return this.androidStore.hasSecret(alias) ? this.androidStore.getPassword(alias) : super.getPassword(shortenAlias(alias));
    }

    @Override
    public void setSecret(String alias, SecureByteValue data) throws SecureStorageException {
        this.androidStore.setSecret(alias, data);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws SecureStorageException {
        // Has no TimaKeyStore fallback, unlike getKey2 and the certificate reads.
        return this.androidStore.getPrivateKey(alias);
    }

    @Override
    public Key getKey2(String alias) throws SecureStorageException {
        Key key = this.androidStore.getKey2(alias);
        return key == null ? super.getKey2(alias) : key;
    }

    @Override
    public String getStoreType() {
        return "TimaKeyStore";
    }

    @Override
    public void removeSecret(String alias) throws SecureStorageException {
        this.androidStore.removeSecret(alias);
        super.removeSecret(shortenAlias(alias));
    }

    /**
     * Only key entries are checked, and certificate entries are kept. A load failure comes from
     * loadTimaKeyStore as its own SecureStorageException.
     */
    public void deleteMatchingKeys(Set<String> bases) throws SecureStorageException {
        try{
            KeyStore timaKeyStore = this.loadTimaKeyStore();
            Enumeration<String> aliases = timaKeyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                if (timaKeyStore.isKeyEntry(alias)) {
                    if (this.isSecretAlias(bases, alias)) {
                        timaKeyStore.deleteEntry(alias);
                    }
                }
            }
        } catch (KeyStoreException kse){
            throw new SecureStorageException("Fails to clear secret keys from tima key store",kse);
        }
    }

    @Override
    protected KeyStore getTrustedKeyStore() throws SecureStorageException {
        return this.loadTimaKeyStore();
    }

    @Override
    protected KeyStore openClientKeyStore() throws SecureStorageException {
        // Both the trusted and the client key store are the same new TimaKeyStore instance.
        return this.loadTimaKeyStore();
    }

    @Override
    protected void storeSecretKey(String alias, Key key) throws SecureStorageException {
        // The key goes to the Android backend's encrypted database storage, not into the
        // TimaKeyStore.
        this.androidStore.storeSecretKey(alias,key);
    }
}
