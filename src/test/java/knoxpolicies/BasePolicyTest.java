package knoxpolicies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import password.PasswordPolicy2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The base Knox policy set that the platform picks for MDM_CONTROLS_KNOX, which has no container. */
@RunWith(RobolectricTestRunner.class)
public class BasePolicyTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void knoxMdmPoliciesAreSetThroughKnoxAndReadBack() throws Exception {
        // Knox MDM runs as a device admin, neither device nor profile owner.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        RestrictionPolicy restrictions = EnterpriseDeviceManager.getInstance(app).getRestrictionPolicy();
        CertificatePolicy certificates = EnterpriseKnoxManager.getInstance(app).getCertificatePolicy();
        Map<String, String> policies = new HashMap<>();
        policies.put("allow.developer.mode", "false");
        policies.put("enable.revocation.check", "true");

        PasswordPolicy2 policy = new PlatformManager(app, null, true, "MDM_CONTROLS_KNOX", false,
                KnoxLicenseKeyType.none, false, -1).getPolicyManager();
        policy.enforcePolicies(policies, new ArrayList<>());

        assertTrue(policy instanceof BasePolicy);
        assertFalse(restrictions.isDeveloperModeAllowed());
        assertTrue(certificates.isRevocationCheckEnabled("*"));
        assertEquals(Boolean.FALSE, policy.getPolicyStatus().get("allow.developer.mode"));
    }
}
