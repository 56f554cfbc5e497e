package policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.util.HashMap;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PolicyEnforcerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(context, "com.garrobex.ema.EMADeviceAdmin");
    private final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

    /** The work profile's policy enforcer, the client being its profile owner. */
    private PolicyEnforcer profileOwnerEnforcer() {
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        Shadows.shadowOf(dpm).setProfileOwner(admin);
        return new PolicyEnforcer(dpm, (UserManager) context.getSystemService(Context.USER_SERVICE),
                context, admin, dpm, null);
    }

    @Test
    public void workProfileWithoutPasswordComplexityReportsNoPasswordLimits() {
        PolicyEnforcer enforcer = profileOwnerEnforcer();

        Map<String, Object> policies = enforcer.buildPolicyMap(false, dpm);

        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, policies.get("password.afw.complexity"));
        assertFalse(policies.containsKey("password.age.period"));
        assertFalse(policies.containsKey("password.wipe.attempts"));
    }

    /** Robolectric keeps no required complexity; this one answers what the policy below sets. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowHighComplexity extends ShadowDevicePolicyManager {
        @Implementation
        protected int getRequiredPasswordComplexity() {
            return DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH;
        }
    }

    @Test
    @Config(shadows = ShadowHighComplexity.class)
    public void workProfileWithHighPasswordComplexityReportsItsPasswordLimits() {
        PolicyEnforcer enforcer = profileOwnerEnforcer();
        Map<String, String> config = new HashMap<>();
        config.put("password.complexity", "High");
        config.put("password.lock.auto.period", "5");
        config.put("password.wipe.attempts", "7");
        enforcer.applyPasswordPolicies(config, dpm);

        Map<String, Object> policies = enforcer.buildPolicyMap(false, dpm);

        // The S path sets only the complexity, so the (legacy) password quality stays unspecified.
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, dpm.getPasswordQuality(admin));
        assertEquals("High", policies.get("password.complexity"));
        assertEquals(5L, policies.get("password.lock.auto.period"));
        assertEquals(7, policies.get("password.wipe.attempts"));
    }
}
