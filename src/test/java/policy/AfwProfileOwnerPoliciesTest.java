package policy;

import static org.junit.Assert.assertEquals;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AfwProfileOwnerPoliciesTest {

    private DevicePolicyManager dpm;
    private ComponentName admin;
    private AfwProfileOwnerPolicies policies;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        admin = new ComponentName(context, "com.garrobex.ema.EMADeviceAdmin");
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        Shadows.shadowOf(dpm).setProfileOwner(admin);
        policies = new AfwProfileOwnerPolicies(dpm, (UserManager) context.getSystemService(Context.USER_SERVICE), admin);
    }

    @Test
    public void workProfilePasswordPolicyReachesDevicePolicyManager() {
        Map<String, String> config = new HashMap<>();
        config.put("password.afw.lock.auto.period", "5");
        config.put("password.afw.wipe.attempts", "10");
        config.put("password.afw.history.count", "4");
        config.put("password.afw.age.period", "86400");

        policies.applyPasswordPolicies(config);

        assertEquals(300000L, dpm.getMaximumTimeToLock(admin));
        assertEquals(10, dpm.getMaximumFailedPasswordsForWipe(admin));
        assertEquals(4, dpm.getPasswordHistoryLength(admin));
        assertEquals(86400000L, dpm.getPasswordExpirationTimeout(admin));
    }

    @Test
    public void missingAndNegativeValuesResetOrKeepTheCurrentSettings() {
        dpm.setPasswordHistoryLength(admin, 6);
        dpm.setMaximumFailedPasswordsForWipe(admin, 5);
        Map<String, String> config = new HashMap<>();
        config.put("password.afw.history.count", "-1");

        policies.applyPasswordPolicies(config);

        assertEquals(6, dpm.getPasswordHistoryLength(admin));
        assertEquals(0, dpm.getMaximumFailedPasswordsForWipe(admin));
    }
}
