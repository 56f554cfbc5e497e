package activation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ServiceContainer;

import com.android.okhttp.internal.tls.OkHostnameVerifier;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The verifier the server connector builds from the activation profile (app.proxy.MdmHostnameVerifier): the
 * TLS session is checked against the enrolled server host and the leaf certificate's subject against the
 * security trust claim, a bare claim standing for an organizational unit.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which needs no native library on x86 or Arm
public class HostnameVerifierFactoryTest {

    private final HostnameVerifier jvmDefault = HttpsURLConnection.getDefaultHostnameVerifier();
    private SSLServerSocket server;
    private SSLSocket client;
    private SSLSession session;

    /** Handshakes with a loopback TLS server whose self-signed certificate is "CN=uem,OU=Sales" for 127.0.0.1. */
    @Before
    public void setUp() throws Exception {
        // Android's default HTTPS host check, which HostnameMatcher relies on; the JVM's own default refuses all.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=uem,OU=Sales"),
                BigInteger.ONE, new Date(now.getTime() - 60000), new Date(now.getTime() + 3600000),
                new X500Name("CN=uem,OU=Sales"), keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("uem", keys.getPrivate(), new char[0], new Certificate[] {cert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, new char[0]);
        // The chain is not what the verifier checks, so the client takes the server's certificate as it comes.
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), new TrustManager[] {trustAll}, null);

        server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread accepter = new Thread(() -> {
            try (SSLSocket accepted = (SSLSocket) server.accept()) {
                accepted.startHandshake();
                accepted.getInputStream().read();
            } catch (Exception ignored) {
            }
        });
        accepter.start();
        client = (SSLSocket) context.getSocketFactory()
                .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        client.startHandshake();
        session = client.getSession();

        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void tearDown() throws Exception {
        HttpsURLConnection.setDefaultHostnameVerifier(jvmDefault);
        client.close();
        server.close();
        new ServiceContainer() {{
            instance = new ServiceContainer() { };
        }};
    }

    /** The verifier the container's server connector gives the enrolled server, for the given profile values. */
    private HostnameVerifier verifierFor(String securityTrustClaim, String enrollmentRefId) {
        ServiceContainer container = ServiceContainer.getInstance();
        Db db = container.getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setSecurityTrustClaim(securityTrustClaim);
        directBoot.setEnrollmentReferenceIdentifier(enrollmentRefId);
        db.saveProfile(directBoot);
        return container.getBelviVexPolicy().resolveConnection("https://127.0.0.1:" + server.getLocalPort() + "/tenant")
                .getHostnameVerifier();
    }

    @Test
    public void enrolledHostWithMatchingTrustClaimIsAccepted() {
        // "Sales" is taken as OU=Sales; the host name argument plays no part, the enrolled host does.
        assertTrue(verifierFor("Sales", "127.0.0.1").verify("anything.example", session));
        // A claim with '=' is kept as is, and every ';'-separated part must be in the subject.
        assertTrue(verifierFor("CN=uem;OU=Sales", "127.0.0.1").verify("127.0.0.1", session));
        // Without a trust claim the enrolled host alone decides.
        assertTrue(verifierFor(null, "127.0.0.1").verify("anything.example", session));
    }

    @Test
    public void otherTrustClaimOtherHostOrNoEnrolledHostIsRefused() {
        assertFalse(verifierFor("Marketing", "127.0.0.1").verify("127.0.0.1", session));
        // A bare claim only matches an organizational unit, not the common name.
        assertFalse(verifierFor("uem", "127.0.0.1").verify("127.0.0.1", session));
        assertFalse(verifierFor("CN=uem;OU=Marketing", "127.0.0.1").verify("127.0.0.1", session));
        assertFalse(verifierFor("Sales", "uem.example").verify("127.0.0.1", session));
        assertFalse(verifierFor("Sales", null).verify("127.0.0.1", session));
    }
}
