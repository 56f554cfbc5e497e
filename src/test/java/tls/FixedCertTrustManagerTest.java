package tls;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import notifications.NotificationHelper;

/**
 * The TLS trust the MDM interface uses when it is given the server's CA: the server chain must
 * lead to that CA, and the CA must be a CA.
 */
@RunWith(RobolectricTestRunner.class)
public class FixedCertTrustManagerTest {

    private NotificationHelper notifications;
    private KeyPair caKeys;
    private X509Certificate ca;

    @Before
    public void setUp() throws Exception {
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(RuntimeEnvironment.getApplication(), true);
        Db db = container.getDb();
        db.saveProfile(db.loadProfile(DbEnum.DIRECT_BOOT_DATA));
        notifications = container.getNotificationHelper();
        caKeys = rsa();
        ca = issue("CN=MDM CA", "CN=MDM CA", caKeys, caKeys.getPrivate(), true);
    }

    @After
    public void tearDown() {
        new ServiceContainer() {{
            instance = new ServiceContainer() { };
        }};
    }

    /** Also used by the MDM interface test for its server and client certificates. */
    public static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static X509Certificate issue(String subject, String issuer, KeyPair keys, PrivateKey signer, boolean isCa)
            throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000), new Date(now.getTime() + 3600000),
                new X500Name(subject), keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        if (!isCa) {
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    @Test
    public void serverChainIssuedByTheGivenCaIsTrusted() throws Exception {
        KeyPair serverKeys = rsa();
        X509Certificate server = issue("CN=mdm.example", "CN=MDM CA", serverKeys, caKeys.getPrivate(), false);

        new FixedCertTrustManager(notifications, false, true, ca, false)
                .checkServerTrusted(new X509Certificate[] {server, ca}, "RSA");
    }

    @Test
    public void serverFromAnotherCaIsRefused() throws Exception {
        android.app.NotificationManager shown = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        app.device2.NotificationHelper.createChannels(shown, "General", "Low", "High");
        KeyPair otherCaKeys = rsa();
        X509Certificate stranger = issue("CN=mdm.example", "CN=Other CA", rsa(), otherCaKeys.getPrivate(), false);
        try {
            new FixedCertTrustManager(notifications, false, true, ca, false)
                    .checkServerTrusted(new X509Certificate[] {stranger}, "RSA");
            fail("a chain not leading to the configured CA was trusted");
        } catch (CertificateException expected) {
        }
        // The user is told (notification 7).
        assertNotNull(shadowOf(shown).getNotification(7));
    }

    @Test
    public void configuredCertificateWithoutTheCaFlagIsRefused() throws Exception {
        KeyPair leafKeys = rsa();
        X509Certificate notACa = issue("CN=leaf", "CN=leaf", leafKeys, leafKeys.getPrivate(), false);
        try {
            new FixedCertTrustManager(notifications, false, true, notACa, false)
                    .checkServerTrusted(new X509Certificate[] {notACa}, "RSA");
            fail("the configured certificate is no CA");
        } catch (CertificateException expected) {
            assertTrue(expected.getMessage().contains("CA flag"));
        }
    }
}
