package knoxpolicies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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

import policy.PolicyException;

/** The Knox workspace policies that the platform picks for KNOX_WORK_SPACE_ONLY, applied through the Knox API. */
@RunWith(RobolectricTestRunner.class)
public class KnoxPoliciesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RestrictionPolicy restrictions = EnterpriseDeviceManager.getInstance(app).getRestrictionPolicy();
    private final CertificatePolicy certificates = EnterpriseKnoxManager.getInstance(app).getCertificatePolicy();

    private static PasswordPolicy2 workspacePolicies(int containerId) throws PolicyException {
        return new PlatformManager(RuntimeEnvironment.getApplication(), null, true, "KNOX_WORK_SPACE_ONLY", false,
                KnoxLicenseKeyType.none, false, containerId).getPolicyManager();
    }

    @Test
    public void workspacePoliciesAreSetThroughKnoxAndReadBack() throws Exception {
        Map<String, String> policies = new HashMap<>();
        policies.put("allow.developer.mode", "false");
        policies.put("set.usb.debugging.enabled", "true");
        policies.put("enable.revocation.check", "true");
        policies.put("enable.ocsp.check", "true");
        policies.put("enable.ode.trusted.boot.verification", "true");
        policies.put("set.camera.state.container", "false");
        policies.put("prevent.new.admin.activation", "true");

        PasswordPolicy2 policy = workspacePolicies(7);
        policy.enforcePolicies(policies, new ArrayList<>());

        assertTrue(policy instanceof KnoxPolicies);
        assertFalse(restrictions.isDeveloperModeAllowed());
        // With developer mode off, USB debugging is switched off whatever the policy asks.
        assertFalse(restrictions.isUsbDebuggingEnabled());
        assertTrue(certificates.isRevocationCheckEnabled("*"));
        assertTrue(certificates.isOcspCheckEnabled("*"));
        assertTrue(EnterpriseKnoxManager.getInstance(app).getAdvancedRestrictionPolicy()
                .isOdeTrustedBootVerificationEnabled());
        assertFalse(restrictions.isCameraEnabled(false));
        assertTrue(EnterpriseDeviceManager.getInstance(app).getApplicationPolicy().isAdminActivationPrevented());
    }

    @Test
    public void ocspCheckNeedsTheRevocationCheck() throws Exception {
        Map<String, String> policies = new HashMap<>();
        policies.put("enable.revocation.check", "false");
        policies.put("enable.ocsp.check", "true");

        workspacePolicies(7).enforcePolicies(policies, new ArrayList<>());

        assertFalse(certificates.isRevocationCheckEnabled("*"));
        assertFalse(certificates.isOcspCheckEnabled("*"));
    }

    @Test
    public void withoutAContainerTheWorkspacePoliciesFailAfterTheDevicePolicies() throws Exception {
        Map<String, String> policies = new HashMap<>();
        policies.put("allow.developer.mode", "true");
        policies.put("set.usb.debugging.enabled", "false");

        PolicyException e = assertThrows(PolicyException.class,
                () -> workspacePolicies(-1).enforcePolicies(policies, new ArrayList<>()));

        assertTrue(e.getMessage().contains("Invalid Knox container Id: -1"));
        assertTrue(restrictions.isDeveloperModeAllowed());
        assertFalse(restrictions.isUsbDebuggingEnabled());
    }

    @Test
    public void freshWorkspacePoliciesCountTheGivenPolicies() throws Exception {
        Map<String, String> policies = new HashMap<>();
        policies.put("prevent.new.admin.activation", "true");
        policies.put("set.camera.state.container", "false");

        // GetSupportedItPoliciesJob asks this before any policy was applied.
        assertEquals(2, workspacePolicies(7).getPolicyCount(policies));
    }
}
