/*
 * Declares a credential store: entries and secrets looked up by alias, private keys and
 * certificate chains, trusted certificates, passwords, import and export of a whole KeyStore, and
 * a lifecycle State. Several default methods only forward to required ones: storeKeyEntry goes to
 * installKeyEntry with isSystem true, storeCertificate to installTrustedCertificate,
 * restoreKeyStore to loadKeyStore(KeyStore), the no-argument loadKeyStore to exportKeyStore, and
 * grantAccess to clearEntry. Implementers therefore supply only the abstract methods, and
 * overriding a forwarding default changes how its alias name behaves.
 */
package com.garrobex.ema.service.platform.common.certificate;

import app.device2.CertificateConfig;
import credential.CredentialStoreException;
import validation.ValidationException;

import com.garrobex.emalib.util.SecureByteValue;
import com.garrobex.emalib.util.SecureCharValue;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Set;

public interface CredentialStore {
    /**
     * Lifecycle value set through setState and read back through getState(boolean).
     */
    enum State {
        NOT_INITIALIZED,
        LOCKED,
        READY
    }

    CertificateConfig getEntry(String alias) throws CredentialStoreException;
    boolean hasEntry(String alias);
    void allowAccessToCertificate(String alias, String templateAlias, int capiFlag, String cng) throws CredentialStoreException;
    void removeAccessToCertificate(String alias, String protectionLevel, int keyConfig, String templateAlias) throws CredentialStoreException;
    /**
     * Stores the key entry with isSystem set to true. Implementations only need to provide
     * installKeyEntry.
     */
    default void storeKeyEntry(String alias, Key key, Certificate[] certArray) throws CredentialStoreException {
        storeKeyEntry(alias, key, certArray, true);
    }
    /**
     * Passes isSystem through unchanged; only the three-argument overload forces it to true.
     */
    default void storeKeyEntry(String alias, Key key, Certificate[] certArray, boolean isSystem) throws CredentialStoreException {
        installKeyEntry(alias, key, certArray, isSystem);
    }
    void installKeyEntry(String alias, Key key, Certificate[] certArray, boolean isSystem) throws CredentialStoreException;
    void deleteEntry(String alias) throws CredentialStoreException;
    void setSecret(String alias, SecureByteValue value) throws CredentialStoreException;
    SecureByteValue getSecret(String alias) throws CredentialStoreException;
    boolean isAvailable(boolean retry);
    /**
     * The no-argument form never asks for a retry.
     */
    default boolean isAvailable() {
        return isAvailable(false);
    }
    void clearEntry(String alias);
    void unlockEntry(String alias) throws CredentialStoreException;
    void loadKeyStore(KeyStore keyStore) throws CredentialStoreException;
    KeyStore exportKeyStore() throws CredentialStoreException;
    default void restoreKeyStore(KeyStore keyStore) throws CredentialStoreException {
        loadKeyStore(keyStore);
    }
    /**
     * Despite its name, the no-argument form returns whatever exportKeyStore returns and loads
     * nothing into the store.
     */
    default KeyStore loadKeyStore() throws CredentialStoreException {
        return exportKeyStore();
    }
    void saveKeyStore(KeyStore keyStore) throws CredentialStoreException;

    KeyStore getKeyStore() throws CredentialStoreException;
    Key getPrivateKey(String alias) throws CredentialStoreException;
    void installTrustedCertificate(String s, Certificate certificate) throws CredentialStoreException;
    default void storeCertificate(String s, Certificate certificate) throws CredentialStoreException {
        installTrustedCertificate(s, certificate);
    }
    Certificate getCertificate(String alias) throws CredentialStoreException;
    void removeCertificate(String alias) throws CredentialStoreException;
    Certificate[] getCertificateChain(String alias) throws CredentialStoreException;
    PrivateKey loadPrivateKey(String alias) throws CredentialStoreException;
    void reset() throws CredentialStoreException;
    boolean isPersistent();
    List<CertificateConfig> getEntryList(String alias) throws CredentialStoreException;
    SecureCharValue getPassword(String alias) throws CredentialStoreException;
    void setPassword(String alias, SecureCharValue password) throws CredentialStoreException;
    /**
     * Accepts every set by default; a store that has naming rules overrides this to throw.
     */
    default void validateNames(Set<String> aliases) throws ValidationException {}
    /**
     * Deletes in the set's iteration order and does nothing for an empty set. The first
     * deleteEntry that throws stops the loop, so later aliases stay in the store.
     */
    default void deleteAliases(Set<String> aliases) throws CredentialStoreException {
        for (String alias : aliases) {
            deleteEntry(alias);
        }
    }
    void installCertificate(CertificateConfig config) throws CredentialStoreException;
    void uninstallCertificate(CertificateConfig config) throws CredentialStoreException;
    /**
     * Does nothing by default, so stores that keep no entries of their own need not override it.
     */
    default void setEntry(CertificateConfig certificate) throws CredentialStoreException {}
    /**
     * Lets the client's package use the keys of this store: clearEntry, which the Knox container
     * store implements by adding the client's package to the CCM exempt list; stores kept in the
     * client's own storage grant nothing.
     */
    default void grantAccess(String packageName) throws CredentialStoreException {
        // The package name is passed as the alias argument of clearEntry.
        clearEntry(packageName);
    }
    /**
     * The caller chooses through checkPassword whether password checks are part of the validation.
     */
    boolean isConfigValid(CertificateConfig config, boolean checkPassword);
    String getStoreName();
    void setState(State state);
    State getState(boolean isSDK);
    void load() throws CredentialStoreException;

}
