package tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tls.FixedCertTrustManagerTest.issue;
import static tls.FixedCertTrustManagerTest.rsa;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.Utils;

import com.garrobex.ema.service.persistence.BulkProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.emalib.util.BDMIUtils;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The TLS trust the MDM interface uses without a given CA: the first server chain that leads to the enrolment's
 * "root" certificate is pinned, and during a re-enrolment a server certificate other than the pinned one is declined.
 */
@RunWith(RobolectricTestRunner.class)
public class BdmiTrustManagerTest {

    @After
    public void tearDown() {
        BDMIUtils.setIsReEnrol(false);
        ContainerReset.reset();
    }

    /** The trust manager as the MDM interface builds it (no CA of the enrolment's own) on a device owner whose store holds this "root". */
    private static BdmiTrustManager startedWithRoot(X509Certificate root) throws Exception {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        directBoot.setPlatformActivated(true);
        directBoot.setSecureStorageProviderName("DB");
        directBoot.setToken("store-password");
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));
        // The client as it starts on a device activated as its owner.
        ContainerReset.reset();
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(RuntimeEnvironment.getApplication(), true);
        container.getPlatformManager().getCredentialStore().storeCertificate("root", root);
        return new BdmiTrustManager(container.getDb(), container.getNotificationHelper(), false, false, false);
    }

    @Test
    public void firstTrustedServerIsPinnedAndAnotherServerIsDeclinedDuringReEnrolment() throws Exception {
        KeyPair caKeys = rsa();
        X509Certificate ca = issue("CN=MDM CA", "CN=MDM CA", caKeys, caKeys.getPrivate(), true);
        BdmiTrustManager trust = startedWithRoot(ca);
        Db db = ServiceContainer.getInstance().getDb();
        X509Certificate server = issue("CN=mdm.example", "CN=MDM CA", rsa(), caKeys.getPrivate(), false);

        trust.checkServerTrusted(new X509Certificate[] {server, ca}, "RSA");

        DirectBootProfile pinned = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        assertNotNull(pinned.getCertificateFingerprint());
        assertNotNull(pinned.getRootFingerprint());
        assertFalse(pinned.getRootFingerprint().equals(pinned.getCertificateFingerprint()));

        BDMIUtils.setIsReEnrol(true);
        X509Certificate other = issue("CN=mdm.example", "CN=MDM CA", rsa(), caKeys.getPrivate(), false);
        try {
            trust.checkServerTrusted(new X509Certificate[] {other, ca}, "RSA");
            fail("a server certificate other than the pinned one was trusted during re-enrolment");
        } catch (CertificateException expected) {
            assertEquals("SSL certificate is declined", expected.getMessage());
        }
        assertTrue(((MiscDataProfile) db.getProfile(DbEnum.MISC_DATA)).getCertificateDeclined());
        assertEquals(pinned.getCertificateFingerprint(),
                ((DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA)).getCertificateFingerprint());
    }

    /** A bulk enrolment trusts a server its root does not vouch for only when the chain matches the bulk data. */
    @Test
    public void bulkEnrolmentTrustsAServerWhoseRootAndStcMatchTheBulkData() throws Exception {
        KeyPair rootKeys = rsa();
        BdmiTrustManager trust = startedWithRoot(issue("CN=MDM CA", "CN=MDM CA", rootKeys, rootKeys.getPrivate(), true));
        Db db = ServiceContainer.getInstance().getDb();
        KeyPair bulkCaKeys = rsa();
        X509Certificate bulkCa = issue("CN=Bulk CA", "CN=Bulk CA", bulkCaKeys, bulkCaKeys.getPrivate(), true);
        X509Certificate server = issue("CN=mdm.example,OU=stc-42", "CN=Bulk CA", rsa(), bulkCaKeys.getPrivate(), false);
        BulkProfile bulk = db.loadProfile(DbEnum.BULK_DATA);
        bulk.setBulkEnrollment(true);
        bulk.setCACertificateThumbPrint(Utils.toHex(MessageDigest.getInstance("SHA-256").digest(bulkCa.getEncoded())));
        bulk.setSTC("stc-7");
        db.saveProfile(bulk);
        try {
            trust.checkServerTrusted(new X509Certificate[] {server, bulkCa}, "RSA");
            fail("a server whose subject lacks the bulk STC was trusted");
        } catch (CertificateException expected) {
            assertEquals("Bulk data validation failed. SSL connection declined", expected.getMessage());
        }

        bulk.setSTC("stc-42");
        db.saveProfile(bulk);
        trust.checkServerTrusted(new X509Certificate[] {server, bulkCa}, "RSA");

        assertNotNull(((DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA)).getCertificateFingerprint());
    }
}
