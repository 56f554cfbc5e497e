package securestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import app.ContainerReset;
import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.SecretDataProfile;
import com.garrobex.emalib.util.SecureCharValue;

import keystore.KeyStoreManager;
import keystore.SecureStorageException;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Secure storage as the program sets it up: ServiceContainer's StorageFactory picks the backup store
 * from the direct boot profile and hands it to the PlatformManager, where callers find it.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageFactoryTest {

    private Db db;

    @Before
    public void setUp() {
        db = ServiceContainer.getInstance().getDb();
    }

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    private KeyStoreManager initializedStore(String managementType, String provider) {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType(managementType);
        directBoot.setSecureStorageProviderName(provider);
        // The DB store is sealed with the direct boot token.
        directBoot.setToken("t0k3n");
        db.saveProfile(directBoot);
        ServiceContainer.getInstance().getCacheStorageFactory().initialize();
        return ServiceContainer.getInstance().getPlatformManager().getSecureStorage();
    }

    @Test
    public void androidKeyStoreBackendRefusesCleanlyWithoutTheAndroidKeyStore() {
        KeyStoreManager storage = initializedStore("USER_PRIVACY", "AndroidKeyStore");
        assertEquals("AndroidKeyStore", storage.getStoreType());
        // The database is open (its passphrase is sealed by the key store); then the AndroidKeyStore is gone.
        assertNull(db.getProfile(DbEnum.SECRET_DATA));
        Security.removeProvider("AndroidKeyStore");

        // There is no AndroidKeyStore, so the GCM key cannot be made: a SecureStorageException, nothing written.
        SecureStorageException e = assertThrows(SecureStorageException.class,
                () -> storage.setPassword("vpn-password", new SecureCharValue("s3cret-value")));
        assertEquals("Cannot encrypt secret with alias vpn-password", e.getMessage());
        assertNull(db.getProfile(DbEnum.SECRET_DATA));
    }

    @Test
    public void androidKeyStoreBackendKeepsTheSecretEncryptedAndReadsItBack() throws Exception {
        KeyStoreManager storage = initializedStore("USER_PRIVACY", "AndroidKeyStore");
        storage.setPassword("vpn-password", new SecureCharValue("s3cret-value"));

        String stored = ((SecretDataProfile) db.getProfile(DbEnum.SECRET_DATA)).getSecretEntryValue("vpn-password");
        assertFalse(stored, new String(Base64.decode(stored, 0), StandardCharsets.ISO_8859_1).contains("s3cret-value"));
        assertEquals("s3cret-value", new String(storage.getPassword("vpn-password").getUtf8Bytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutManagementTypeTheStoreIsInMemoryAndLastsOnlyUntilTheNextSetUp() throws Exception {
        KeyStoreManager storage = initializedStore(null, "AndroidKeyStore");
        assertEquals("InMemory", storage.getStoreType());

        X509Certificate ca = selfSigned();
        storage.setCertificate("corp-ca", ca);
        assertEquals(ca, storage.getCertificate("corp-ca"));
        assertNull(storage.getCertificate("other"));

        ServiceContainer.getInstance().getCacheStorageFactory().initialize();
        assertNull(ServiceContainer.getInstance().getPlatformManager().getSecureStorage().getCertificate("corp-ca"));
    }

    private static X509Certificate selfSigned() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Test CA");
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 60000L), new Date(now + 86400000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    @Test
    public void dbProviderNameChoosesTheDbStore() throws Exception {
        KeyStoreManager storage = initializedStore("USER_PRIVACY", "db");
        assertEquals("DB", storage.getStoreType());

        // The certificate manager keeps a CA in the primary store the provider name chose: the same DB store.
        db.saveProfile(db.loadProfileOrCreate(DbEnum.ENROL_DATA));
        X509Certificate ca = selfSigned();
        ServiceContainer.getInstance().getPlatformManager().resetCertificateManager();
        ServiceContainer.getInstance().getPlatformManager().getCredentialStore().installTrustedCertificate("corp-ca", ca);
        assertEquals(ca, storage.getCertificate("corp-ca"));
    }
}
