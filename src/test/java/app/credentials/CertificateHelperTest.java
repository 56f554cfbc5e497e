package app.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import app.device2.CertificateConfig;

import com.garrobex.emalib.util.CertType;
import com.garrobex.emalib.util.KeyStoreUtils;
import com.garrobex.emalib.util.SecureCharValue;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CertificateHelperTest {

    private static X509Certificate issue(String subject, String issuer, KeyPair subjectKeys, PrivateKey signer) throws Exception {
        final Date now = new Date();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name(issuer), BigInteger.ONE, new Date(now.getTime() - 60000), new Date(now.getTime() + 3600000),
                new X500Name(subject), subjectKeys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    private static KeyPair rsa() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Smart credential keys: the key, leaf and CA become one PKCS#12 with an empty password, in the
     * raw form the installer's KeyStoreUtils.splitIntoSingleEntryBundles loads.
     */
    @Test
    public void encryptCertificate_packsKeyAndChainIntoPkcs12() throws Exception {
        final KeyPair caKeys = rsa();
        final KeyPair leafKeys = rsa();
        final X509Certificate ca = issue("CN=Test CA", "CN=Test CA", caKeys, caKeys.getPrivate());
        final X509Certificate leaf = issue("CN=User", "CN=Test CA", leafKeys, caKeys.getPrivate());
        final CertificateHelper helper = new CertificateHelper();
        final Map<String, X509Certificate> caMap = helper.parseCertificates(
                Collections.singletonList(Base64.encodeToString(ca.getEncoded(), Base64.DEFAULT)));

        final SecureCharValue p12 = helper.encryptCertificate(
                new SecureCharValue(leafKeys.getPrivate().getEncoded()), leaf.getEncoded(), caMap);

        assertEquals(1, new KeyStoreUtils().splitIntoSingleEntryBundles(new CertificateConfig("alias", p12.getUtf8Bytes(),
                CertType.USER, new SecureCharValue(""), false, false, false, 0, null)).size());
        final KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(p12.getUtf8Bytes()), new char[0]);
        final String alias = store.aliases().nextElement();
        assertNotNull(store.getKey(alias, new char[0]));
        final Certificate[] chain = store.getCertificateChain(alias);
        assertEquals(2, chain.length);
        assertEquals(leaf, chain[0]);
        assertEquals(ca, chain[1]);
    }

    /** A chain whose issuer is not among the CA certificates is refused. */
    @Test
    public void encryptCertificate_missingIssuer_throws() throws Exception {
        final KeyPair caKeys = rsa();
        final KeyPair leafKeys = rsa();
        final X509Certificate leaf = issue("CN=User", "CN=Unknown CA", leafKeys, caKeys.getPrivate());
        try {
            new CertificateHelper().encryptCertificate(new SecureCharValue(leafKeys.getPrivate().getEncoded()),
                    leaf.getEncoded(), new HashMap<>());
            fail("expected CertificateException");
        } catch (CertificateException e) {
            assertTrue(e.getMessage().contains("issuer"));
        }
    }
}
