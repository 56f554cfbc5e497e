package start;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;

import javax.crypto.SecretKey;

import keystore.MemoryAndroidKeyStore;
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part: installs the device's key store stand-in (a fresh, empty one) before Robolectric creates the
 * Application, for the start command and every test, as a device holds its key store before the app starts. It also
 * gives the program Android's default key store type, BKS, where an entry set or read without a protection
 * parameter takes a null password, as Android's KeyStoreSpi does (the JDK's refuses it). The JVM's own CA file keeps
 * the type it was written in.
 */
public final class DeviceKeyStorePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new MemoryAndroidKeyStore(), 1);
        if (Security.getProvider("AndroidBKS") == null) {
            System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
            Security.setProperty("keystore.type", "BKS");
            Provider bks = new Provider("AndroidBKS", "1.0", "Android's default key store type") {
                {
                    putService(new Service(this, "KeyStore", "BKS", AndroidBks.class.getName(), null, null) {
                        @Override
                        public Object newInstance(Object parameter) {
                            return new AndroidBks();
                        }
                    });
                }
            };
            Security.insertProviderAt(bks, 1);
        }
    }

    static final class AndroidBks extends BcKeyStoreSpi.Std {
        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) throws KeyStoreException {
            if (protection != null || entry instanceof KeyStore.TrustedCertificateEntry) {
                super.engineSetEntry(alias, entry, protection);
            } else if (entry instanceof KeyStore.PrivateKeyEntry) {
                engineSetKeyEntry(alias, ((KeyStore.PrivateKeyEntry) entry).getPrivateKey(), null, ((KeyStore.PrivateKeyEntry) entry).getCertificateChain());
            } else {
                engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null);
            }
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) throws KeyStoreException,
                java.security.NoSuchAlgorithmException, UnrecoverableEntryException {
            if (protection != null || !engineIsKeyEntry(alias)) {
                return super.engineGetEntry(alias, protection);
            }
            Key key = engineGetKey(alias, null);
            return key instanceof PrivateKey ? new KeyStore.PrivateKeyEntry((PrivateKey) key, engineGetCertificateChain(alias))
                    : new KeyStore.SecretKeyEntry((SecretKey) key);
        }
    }
}
