package certificate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.certificate.CertificateRegistry;
import com.garrobex.emalib.util.CertType;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.keystore.CertificatePolicy;

import app.device2.CertificateConfig;

import keystore.KeyStoreSettings;

import java.security.KeyPair;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tls.FixedCertTrustManagerTest;

/** The Knox certificate store the platform picks for KNOX_DUAL_SPACE, where container app management whitelists locked apps. */
@RunWith(RobolectricTestRunner.class)
public class ContainerCertificateHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lockedAppsOneAfterAnotherAreWhitelistedInTheDeviceCcm() throws Exception {
        PlatformManager platform = new PlatformManager(app, null, true, "KNOX_DUAL_SPACE", false,
                KnoxLicenseKeyType.none, false, 100);
        platform.setBackupStore(new KeyStoreSettings());
        // ContainerAppManager.applyPolicy hands each locked app to the store on its own.
        CertificateRegistry store = (CertificateRegistry) platform.getCredentialStore();
        store.addToStore(Collections.singletonList("com.example.mail"));
        store.addToStore(Collections.singletonList("com.example.notes"));
        List<String> whitelisted = EnterpriseKnoxManager.getInstance(app).getClientCertificateManagerPolicy()
                .getCCMProfile().packageList;
        assertTrue(whitelisted.contains("com.example.mail"));
        assertTrue(whitelisted.contains("com.example.notes"));
    }

    @Test
    public void aCaCertificateInstallLeavesCertificateValidationOffWhenTheServerNeverTurnedItOn() throws Exception {
        ReflectionHelpers.setStaticField(EnterpriseKnoxManager.class, "instance", null);
        PlatformManager platform = new PlatformManager(app, null, true, "KNOX_DUAL_SPACE", false,
                KnoxLicenseKeyType.none, false, 100);
        platform.setBackupStore(new KeyStoreSettings());
        KeyPair keys = FixedCertTrustManagerTest.rsa();
        byte[] ca = FixedCertTrustManagerTest.issue("CN=Mail CA", "CN=Mail CA", keys, keys.getPrivate(), true).getEncoded();

        platform.getCredentialStore().installCertificate(new CertificateConfig("mail-ca", ca, CertType.CA, (String) null,
                false, false, false, 0, null));

        // The handler turns validation off for a server CA and back on afterwards only if it was on before.
        CertificatePolicy certificates = EnterpriseKnoxManager.getInstance(app).getCertificatePolicy();
        assertFalse(certificates.isCertificateValidationAtInstallEnabled());
        assertFalse(certificates.isCertificateFailureNotificationEnabled());
    }
}
