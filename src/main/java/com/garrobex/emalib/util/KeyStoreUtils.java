/*
 * Loads, writes, splits, copies and inspects Java KeyStore objects, mostly PKCS12 bundles carried
 * as encoded bytes inside CertificateConfig. Each method that takes a CertificateConfig parses its
 * encoded bytes again with the config's password, so nothing is cached between calls.
 * findEarliestExpiring chains getKeyUsages and getExpiryDate, which both read the certificate
 * stored under the config's alias. The copy helpers build fresh stores through readKeyStore with a
 * null stream, while the remove helpers change the given store in place. storeToBytes underlies
 * the Base64 and bundle-producing paths, and toPemBytes serialises whatever extractPrivateKeyPem
 * gathers.
 */
package com.garrobex.emalib.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

import app.device2.CertificateConfig;
import logging.ReportLogger;

public final class KeyStoreUtils
{
    public static final char[] emptyPassword = "".toCharArray();

    /**
     * Declaration order matters: getKeyUsages maps bit index i of an X.509 KeyUsage array to
     * values()[i], following the standard bit order from digitalSignature (0) to decipherOnly (8),
     * so each value equals its ordinal.
     */
    public enum KeyUsage {
        DIGITAL_SIGNATURE(0),
        NON_REPUDIATION(1),
        KEY_ENCIPHMENT(2),
        DATA_ENCIPHMENT(3),
        KEY_AGREEMENT(4),
        KEY_CERT_SIGH(5),
        CRL_SIGHN(6),
        ENCIPHER_ONLY(7),
        DECIPHER_ONLY(8),
        UNKNOWN(9);

        private final int value;

        KeyUsage(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public KeyStoreUtils() {
        ReportLogger.getInstance();
    }

    private KeyStore newDefaultKeyStore() throws KeyStoreException {
        return KeyStore.getInstance(KeyStore.getDefaultType());
    }

    /**
     * A null or empty string yields a new empty store of the platform default type; otherwise the
     * Base64 text is decoded and parsed with the password, and parse failures propagate as the
     * declared exceptions.
     */
    public KeyStore loadFromBase64(String keystoreStoreBase64, char[] password) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException
    {
        KeyStore keyStore = newDefaultKeyStore();
        if (TextUtils.isEmpty(keystoreStoreBase64)) {
            keyStore.load(null, password);
        }
        else {
            keyStore.load(new ByteArrayInputStream(Base64.decode(keystoreStoreBase64, Base64.DEFAULT)), password);
        }
        return keyStore;
    }

    /**
     * A null stream creates an empty store, which copyTrustedCertificates and copyKeyEntries rely
     * on; the store type is the platform default rather than an explicit PKCS12.
     */
    public KeyStore readKeyStore(InputStream pkcs12Stream, char[] password) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException
    {
        KeyStore keyStore = newDefaultKeyStore();
        keyStore.load(pkcs12Stream, password);
        return keyStore;
    }

    public byte[] storeToBytes(KeyStore keyStore, char[] password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        keyStore.store(outStream, password);
        outStream.close();
        return outStream.toByteArray();
    }

    public String storeToBase64(KeyStore keyStore, char[] password) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException
    {
        byte[] pfxBytes = storeToBytes(keyStore, password);
        // Base64.DEFAULT inserts line breaks into long output; loadFromBase64 decodes with the
        // same flag.
        return new String(Base64.encode(pfxBytes, Base64.DEFAULT));
    }

    /**
     * Produces one PKCS12 bundle per key entry, each holding just that entry under the original
     * password; certificate-only entries are skipped. The first key keeps the original alias and
     * later ones get a counter suffix, e.g. alias dev with three keys gives dev, dev_1, dev_2.
     * Every new config reuses the same password object and copies certType, strict, trusted,
     * revocable, depth and chain unchanged.
     */
    public List<CertificateConfig> splitIntoSingleEntryBundles(CertificateConfig original)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, CertificateException
    {
        List<CertificateConfig> result = new ArrayList<>();
        SecureCharValue password = original.getPassword();
        Enumeration<String> aliases;
        KeyStore singleEntryKeyStore;
        String alias = original.alias;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(original.encoded), password.getChars());
        aliases = ks.aliases();
        int count = 0;

        while (aliases.hasMoreElements()) {
            String a = aliases.nextElement();

            // getKey returns null for aliases that are not key entries, so this test keeps only
            // keys and only they advance count.
            if (ks.getKey(a, password.getChars()) != null) {
                if (count > 0) {
                    alias = original.alias + "_" + Integer.toString(count);
                }
                count++;
                singleEntryKeyStore = KeyStore.getInstance("PKCS12");
                singleEntryKeyStore.load(null, password.getChars());
                singleEntryKeyStore.setEntry(alias, ks.getEntry(a, new KeyStore.PasswordProtection(password.getChars())),
                        new KeyStore.PasswordProtection(password.getChars()));
                result.add(new CertificateConfig(alias,
                        storeToBytes(singleEntryKeyStore, password.getChars()),
                        original.certType, password, original.strict, original.trusted, original.revocable, original.depth, original.chain));
            }
        }

        return result;
    }

    /**
     * Copies every key entry into one store, prefixing each alias. For example, prefix "p" and
     * alias "a" give "p_a". The five-argument constructor is used, so trusted, depth and
     * the chain are not passed on.
     */
    public CertificateConfig copyWithPrefix(CertificateConfig original, String prefix)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, CertificateException
    {
        KeyStore original_ks = KeyStore.getInstance("PKCS12");
        SecureCharValue password = original.getPassword();
        original_ks.load(new ByteArrayInputStream(original.encoded), password.getChars());

        KeyStore new_ks = KeyStore.getInstance("PKCS12");
        new_ks.load(null, password.getChars());
        Enumeration<String> aliases = original_ks.aliases();

        while (aliases.hasMoreElements()) {
            String originalAlias = aliases.nextElement();

            // Only key entries are copied; trusted certificate entries in the source are dropped.
            if (original_ks.getKey(originalAlias, password.getChars()) != null) {
                KeyStore.Entry newKeyStoreEntry = original_ks.getEntry(originalAlias,
                        new KeyStore.PasswordProtection(password.getChars()));
                new_ks.setEntry(prefix + "_" + originalAlias, newKeyStoreEntry,
                        new KeyStore.PasswordProtection(password.getChars()));
            }
        }

        // The returned alias is prefixed the same way, so it names an entry in the new store only
        // if original.alias was one of the key aliases.
        return new CertificateConfig(prefix + "_" + original.alias,
                storeToBytes(new_ks, password.getChars()),
                original.certType,
                password,
                original.strict);
    }

    /**
     * Among configs whose certificate carries the given usage bit, returns the one with the
     * earliest notAfter, or null if the list is empty or none match. Ties keep the earlier config
     * because after() is strict. Example: A and B both carry the usage and B expires before A; A
     * is taken first, then B replaces it. Each candidate's bundle is parsed again for both usage
     * and date.
     */
    public CertificateConfig findEarliestExpiring(List<CertificateConfig> certConfigs, KeyUsage enciphermentUsageKey)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        CertificateConfig result = null;
        for (CertificateConfig certConfig : certConfigs) {
            List<KeyUsage> usages = getKeyUsages(certConfig);
            for (KeyUsage usage : usages) {
                if (usage.equals(enciphermentUsageKey)) {
                    if (result == null) {
                        result = certConfig;
                    } else if (getExpiryDate(result).after(getExpiryDate(certConfig))) {
                        result = certConfig;
                    }
                    // Stops scanning this config's usages once the match is handled, so each
                    // certificate is compared at most once.
                    break;
                }
            }
        }
        return result;
    }

    public List<KeyUsage> getKeyUsages(CertificateConfig certConfig) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        List<KeyUsage> result = new ArrayList<>();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(certConfig.encoded), certConfig.getPassword().getChars());

        // Only the certificate stored under the config's own alias is examined; other entries in
        // the bundle are ignored.
        X509Certificate cert = (X509Certificate)ks.getCertificate(certConfig.alias);

        if (cert == null) {
            return result;
        }

        boolean[] keyUsage = cert.getKeyUsage();
        // A certificate without the KeyUsage extension has no usages to report
        if (keyUsage == null) {
            return result;
        }
        // Example: a bit array of true, false, true yields DIGITAL_SIGNATURE and KEY_ENCIPHMENT.
        for (int i = 0; i < keyUsage.length; i++) {
            if (keyUsage[i]) {
                result.add(KeyUsage.values()[i]);
            }
        }

        return result;
    }

    public Date getExpiryDate(CertificateConfig certConfig) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(certConfig.encoded), certConfig.getPassword().getChars());

        Certificate cert = ks.getCertificate(certConfig.alias);

        // Returns null when the alias has no certificate or it is not X.509, so callers receive a
        // null date in those cases.
        if (cert != null && X509Certificate.class.isAssignableFrom(cert.getClass())) {
            return ((X509Certificate)cert).getNotAfter();
        }

        return null;
    }

    /**
     * Each item is written as its own PEM block in list order, so extractPrivateKeyPem output
     * reads key then chain; an empty list gives an empty array. The writer encodes with the
     * platform default charset.
     */
    public static byte[] toPemBytes(List<Object> items) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        JcaPEMWriter pem = new JcaPEMWriter(new OutputStreamWriter(os));
        for (Object item : items) {
            pem.writeObject(item);
        }
        // Closing flushes the buffered PEM text into os; reading the bytes before this would
        // return little or nothing.
        pem.close();
        return os.toByteArray();
    }

    /**
     * Copies all the trusted certificate entries present in the provided keystore into a new
     * keystore loaded with emptyPassword and returns it.
     */
    public KeyStore copyTrustedCertificates(KeyStore keyStore) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        KeyStore resultKs = readKeyStore(null, emptyPassword);

        if (keyStore.size() > 0) {
            Enumeration<String> aliases = keyStore.aliases();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Key entries are left out; getEntry is called with null protection only for
                // certificate entries.
                if (keyStore.isCertificateEntry(alias)) {
                    KeyStore.TrustedCertificateEntry trustedCertEntry =
                            (KeyStore.TrustedCertificateEntry) keyStore.getEntry(alias, null);
                    // The alias is kept as is, so the copy uses the same names as the source.
                    resultKs.setCertificateEntry(alias, trustedCertEntry.getTrustedCertificate());
                }
            }
        }

        return resultKs;
    }

    /**
     * Deletes every trusted certificate entry from the given store in place and leaves key
     * entries; the size check skips enumeration on an empty store.
     */
    public void removeCertificateEntries(KeyStore keyStore) throws KeyStoreException {
        if (keyStore.size() > 0) {
            Enumeration<String> aliases = keyStore.aliases();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                if (keyStore.isCertificateEntry(alias)) {
                    keyStore.deleteEntry(alias);
                }
            }
        }
    }

    /**
     * Deletes every key entry from the given store in place and leaves trusted certificate
     * entries.
     */
    public void removeKeyEntries(KeyStore keyStore) throws KeyStoreException {
        if (keyStore.size() > 0) {
            Enumeration<String> aliases = keyStore.aliases();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                if (keyStore.isKeyEntry(alias)) {
                    keyStore.deleteEntry(alias);
                }
            }
        }
    }

    /**
     * Copies all private key and secret key entries present in the provided keystore into a new
     * keystore loaded with emptyPassword and returns it.
     */
    public KeyStore copyKeyEntries(KeyStore inputKS) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        KeyStore resultKs = readKeyStore(null, emptyPassword);

        if (inputKS.size() > 0) {
            Enumeration<String> aliases = inputKS.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (inputKS.isKeyEntry(alias)) {
                    // Entries are read with null protection and written back with no password, so
                    // the copy's key entries carry no password.
                    KeyStore.Entry entry = inputKS.getEntry(alias, null);

                    // Private keys keep their certificate chain; entry types other than private
                    // and secret keys are not copied.
                    if (entry instanceof KeyStore.PrivateKeyEntry) {
                        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                        resultKs.setKeyEntry(alias, privateKeyEntry.getPrivateKey(), null, privateKeyEntry.getCertificateChain());
                    } else if (entry instanceof KeyStore.SecretKeyEntry) {
                        resultKs.setEntry(alias, (KeyStore.SecretKeyEntry) entry, null);
                    }
                }

            }
        }

        return resultKs;
    }

    /**
     * Opens a PKCS12 blob and returns PEM text of each private key followed by its certificate
     * chain, alias by alias in enumeration order; secret keys and certificate-only entries are
     * skipped. A store with no private keys yields an empty array.
     */
    public byte[] extractPrivateKeyPem(byte[] pkcs12, char[] password) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(pkcs12), password);

        int size = ks.size();
        List<Object> items = new ArrayList<>(0);

        if (size > 0) {
            Enumeration<String> aliases = ks.aliases();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                if (ks.isKeyEntry(alias)) {
                    KeyStore.Entry entry = ks.getEntry(alias, new KeyStore.PasswordProtection(password));

                    if (entry instanceof KeyStore.PrivateKeyEntry) {
                        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                        items.add(privateKeyEntry.getPrivateKey());
                        items.addAll(Arrays.asList(privateKeyEntry.getCertificateChain()));
                    }
                }
            }
        }

        return toPemBytes(items);
    }

    /**
     * Reports only whether the bytes parse as PKCS12 under the password; a wrong password or
     * malformed data is caught and gives false, and the entries themselves are not checked.
     */
    public boolean isValidPkcs12(byte[] pkcs12Data, SecureCharValue password) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(pkcs12Data), password.getChars());

            return true;
        }
        catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ignore) {
        }

        return false;
    }
}
