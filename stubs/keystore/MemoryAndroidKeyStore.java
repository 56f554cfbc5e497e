package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's key store ("AndroidKeyStore"), which Robolectric does not provide: a provider that
 * keeps the keys and certificates the client stores or generates (AES keys, RSA key pairs) in memory by alias,
 * as a fresh device would for one run. Only the services the client asks for: KeyStore, KeyGenerator AES and
 * KeyPairGenerator RSA. No hardware protection; the keys leave nothing on disk. Also the device's CA store
 * ("AndroidCAStore"): no system CAs, only the CA certificates installed on the device (setCertificateEntry, as the
 * device's settings install a user CA). And an empty "TimaKeyStore": the client's TIMA version check
 * (KnoxSupport.isTimaVersionAtLeast3) always passes because the first commit's Utils.formatParts has blank literals
 * (hidden strings, left as they are), so before activation the client reads its credentials from there.
 */
public final class MemoryAndroidKeyStore extends Provider {
    private static final Map<String, Key> KEYS = new HashMap<>();
    private static final Map<String, Certificate[]> CHAINS = new HashMap<>();
    private static final Map<String, Certificate[]> CA_CERTIFICATES = new HashMap<>();

    public MemoryAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device's key store");
        KEYS.clear();
        CHAINS.clear();
        CA_CERTIFICATES.clear();
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(KEYS, CHAINS);
            }
        });
        putService(new Service(this, "KeyStore", "AndroidCAStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(new HashMap<>(), CA_CERTIFICATES);
            }
        });
        putService(new Service(this, "KeyStore", "TimaKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(new HashMap<>(), new HashMap<>());
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", PairGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new PairGenerator();
            }
        });
    }

    static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int keySize = 256;

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            keySize = ((KeyGenParameterSpec) params).getKeySize() > 0 ? ((KeyGenParameterSpec) params).getKeySize() : keySize;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            this.keySize = keySize;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[keySize / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    static final class PairGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            this.keySize = keySize;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            keySize = ((KeyGenParameterSpec) params).getKeySize() > 0 ? ((KeyGenParameterSpec) params).getKeySize() : keySize;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(alias, pair.getPrivate());
                return pair;
            } catch (NoSuchAlgorithmException | java.security.NoSuchProviderException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Store extends KeyStoreSpi {
        private final Map<String, Key> keys;
        private final Map<String, Certificate[]> chains;

        Store(Map<String, Key> keys, Map<String, Certificate[]> chains) {
            this.keys = keys;
            this.chains = chains;
        }

        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return chains.get(alias); }
        @Override public Certificate engineGetCertificate(String alias) { return chains.containsKey(alias) ? chains.get(alias)[0] : null; }
        @Override public Date engineGetCreationDate(String alias) { return engineContainsAlias(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            keys.put(alias, key);
            if (chain != null && chain.length > 0) {
                chains.put(alias, chain);
            }
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { chains.put(alias, new Certificate[] {cert}); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); chains.remove(alias); }
        @Override public Enumeration<String> engineAliases() {
            java.util.Set<String> aliases = new java.util.LinkedHashSet<>(keys.keySet());
            aliases.addAll(chains.keySet());
            return Collections.enumeration(aliases);
        }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias) || chains.containsKey(alias); }
        @Override public int engineSize() { return Collections.list(engineAliases()).size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return !keys.containsKey(alias) && chains.containsKey(alias); }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate[]> entry : chains.entrySet()) {
                if (entry.getValue()[0].equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Key key = keys.get(alias);
            if (key instanceof SecretKey) {
                return new KeyStore.SecretKeyEntry((SecretKey) key);
            }
            if (key instanceof PrivateKey && chains.containsKey(alias)) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) key, chains.get(alias));
            }
            return key == null && chains.containsKey(alias) ? new KeyStore.TrustedCertificateEntry(chains.get(alias)[0]) : null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
