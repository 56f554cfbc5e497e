package securestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.garrobex.ema.service.persistence.DatabaseAccess;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.LogStore;
import com.garrobex.ema.service.persistence.Profile;

import keystore.SecureStorageException;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.ReportLogger;

/**
 * The DB backend of secure storage keeps its stores serialized in the enrolment profile, sealed
 * with the direct boot token.
 */
@RunWith(RobolectricTestRunner.class)
public class DbSecureStorageTest {

    private final Map<DbEnum, Profile> profiles = new EnumMap<>(DbEnum.class);
    private Db db;
    private X509Certificate caCertificate;

    @Before
    public void setUp() throws Exception {
        DirectBootProfile directBoot = new DirectBootProfile("directboot");
        directBoot.setToken("t0k3n");
        profiles.put(DbEnum.DIRECT_BOOT_DATA, directBoot);
        profiles.put(DbEnum.ENROL_DATA, new EnrolProfile("1"));
        db = new Db(RuntimeEnvironment.getApplication(), true, ReportLogger.getInstance()) {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            protected DatabaseAccess getDatabaseAccess(DbEnum profileType) {
                throw new UnsupportedOperationException();
            }

            @Override
            public LogStore getLogAccess() {
                throw new UnsupportedOperationException();
            }

            @Override
            public synchronized <T extends Profile> T getProfile(DbEnum type) {
                return (T) profiles.get(type);
            }

            @Override
            public synchronized boolean saveProfile(Profile profile) {
                return true;
            }
        };

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Test CA");
        long now = System.currentTimeMillis();
        caCertificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 60000L),
                        new Date(now + 86400000L), name, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    @Test
    public void caCertificateIsKeptInTheProfileAndReadBack() throws Exception {
        new DbSecureStorage(db).setCertificate("corp-ca", caCertificate);

        assertNotNull(((EnrolProfile) profiles.get(DbEnum.ENROL_DATA)).getClientTrustStore());
        assertEquals(caCertificate, new DbSecureStorage(db).getCertificate("corp-ca"));
    }

    @Test(expected = SecureStorageException.class)
    public void anotherTokenCannotOpenTheStore() throws Exception {
        new DbSecureStorage(db).setCertificate("corp-ca", caCertificate);
        ((DirectBootProfile) profiles.get(DbEnum.DIRECT_BOOT_DATA)).setToken("other");

        new DbSecureStorage(db).getCertificate("corp-ca");
    }
}
