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

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PolicyEnforcerTest {

    @Test
    public void workProfileWithoutPasswordComplexityReportsNoPasswordLimits() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(context, "com.garrobex.ema.EMADeviceAdmin");
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        Shadows.shadowOf(dpm).setProfileOwner(admin);
        PolicyEnforcer enforcer = new PolicyEnforcer(dpm, (UserManager) context.getSystemService(Context.USER_SERVICE),
                context, admin, dpm, null);

        Map<String, Object> policies = enforcer.buildPolicyMap(false, dpm);

        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, policies.get("password.afw.complexity"));
        assertFalse(policies.containsKey("password.age.period"));
        assertFalse(policies.containsKey("password.wipe.attempts"));
    }
}
