/*
 * Declares the operations of a key store back end: loading, reading and replacing the active and
 * backup KeyStore objects, and reading and writing keys, certificates and certificate chains by
 * alias. It also covers secrets, passwords, entry removal and certificate configurations. Every
 * method except getStoreType may throw KeyStoreFailure. Two defaulted methods do nothing, so an
 * implementation overrides them only when it needs them.
 */
package keystore;

import app.device2.CertificateConfig;

import com.garrobex.emalib.util.SecureByteValue;
import com.garrobex.emalib.util.SecureCharValue;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Set;

public interface KeyStoreManager {
	void      load() throws KeyStoreFailure;
	String    getStoreType();

	void loadKeyStore(KeyStore store) throws KeyStoreFailure;
	KeyStore  getKeyStore() throws KeyStoreFailure;
	
	void          restoreKeyStore(KeyStore store) throws KeyStoreFailure;
	KeyStore      getBackupKeyStore() throws KeyStoreFailure;
	
	Key           getKey2(String alias) throws KeyStoreFailure;
	PrivateKey    getPrivateKey(String alias) throws KeyStoreFailure;
	Certificate   getCertificate(String alias) throws KeyStoreFailure;
	Certificate[] getCertificateChain(String alias) throws KeyStoreFailure;
	
	void setKeyEntry(String alias, Key key, Certificate[] chain, boolean reset) throws KeyStoreFailure;
	void removeKey(String alias) throws KeyStoreFailure;
	void setCertificate(String alias, Certificate cert) throws KeyStoreFailure;
	void removeCertificate(String alias) throws KeyStoreFailure;
	
	/**
	 * Secrets travel as SecureByteValue and passwords as SecureCharValue, looked up by the same
	 * alias strings as keys and certificates.
	 */
	SecureByteValue getSecret(String alias) throws KeyStoreFailure;
	SecureCharValue getPassword(String alias) throws KeyStoreFailure;
	void setSecret(String alias, SecureByteValue secret) throws KeyStoreFailure;
	void setPassword(String alias, SecureCharValue password) throws KeyStoreFailure;
	
	void removeEntry(String alias) throws KeyStoreFailure;

	CertificateConfig getEntry2(String alias) throws KeyStoreFailure;
	void              saveConfig(CertificateConfig config) throws KeyStoreFailure;

	/**
	 * The default ignores the given aliases and throws nothing; a store that needs the alias set
	 * overrides it.
	 */
	default void registerAliases(Set<String> aliases) throws KeyStoreFailure { }

	// Stores that keep no locked entries have nothing to unlock.
	default void unlockEntry(String alias) throws KeyStoreFailure { }
}
