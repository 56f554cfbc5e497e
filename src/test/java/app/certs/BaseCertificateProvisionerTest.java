package app.certs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserManager;

import app.device2.CertificateConfig;

import com.garrobex.emalib.util.CertType;
import com.garrobex.emalib.util.SecureCharValue;

import errors.CertificateStoreException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BaseCertificateProvisionerTest {

    private Context context;
    private ComponentName admin;
    private DevicePolicyManager dpm;
    private BaseCertificateProvisioner store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        admin = new ComponentName(context, "com.garrobex.ema.service.EMADeviceAdminReceiver");
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Shadows.shadowOf(dpm).setProfileOwner(admin);
        store = new BaseCertificateProvisioner(context, admin, null);
    }

    @Test
    public void strictUserCertificateWithoutPasswordIsRefused() {
        CertificateConfig config = new CertificateConfig("vpn", new byte[] {1, 2, 3}, CertType.USER,
                new SecureCharValue((char[]) null), true, false, false, 0, null);
        try {
            store.installCertificate(config);
            fail("a strict user certificate needs its password");
        } catch (Exception e) {
            assertTrue(e instanceof CertificateStoreException);
            assertTrue(e.getMessage().contains("password"));
        }
    }

    @Test
    public void credentialRestrictionIsPutBackAfterCaInstall() {
        dpm.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_CREDENTIALS);
        CertificateConfig config = new CertificateConfig("corp-ca", new byte[] {4, 5, 6}, CertType.CA,
                (SecureCharValue) null, false, true, false, 0, null);
        try {
            store.installCertificate(config);
        } catch (Exception e) {
            // The device may refuse these bytes; the restriction must be back either way.
        }
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        assertTrue(um.getUserRestrictions().getBoolean(UserManager.DISALLOW_CONFIG_CREDENTIALS));
    }

    @Test
    public void afwStoreKeepsItsStateUntilTheKeyguardIsSecure() {
        store.setState(com.garrobex.ema.service.platform.common.certificate.CredentialStore.State.READY);
        assertEquals(com.garrobex.ema.service.platform.common.certificate.CredentialStore.State.NOT_INITIALIZED,
                store.getState(true));
    }
}
