package policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.UserManager;

import app.config.PreferredActivityManager;

import com.garrobex.ema.ui.FakeBugReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowPackageManager;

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

    /** A policy that requires app verification adds the restriction; one that does not, clears it. */
    @Test
    public void verifyAppsPolicyAddsAndClearsTheRestriction() {
        PolicyEnforcer enforcer = profileOwnerEnforcer();
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        enforcer.setVerifyAppsEnforced(true);
        assertTrue(userManager.hasUserRestriction(UserManager.ENSURE_VERIFY_APPS));

        enforcer.setVerifyAppsEnforced(false);
        assertFalse(userManager.hasUserRestriction(UserManager.ENSURE_VERIFY_APPS));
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

        // A complexity the client does not know resets the limits.
        config.put("password.complexity", "Unknown");
        enforcer.applyPasswordPolicies(config, dpm);
        assertEquals(0, dpm.getMaximumFailedPasswordsForWipe(admin));
    }

    /**
     * Bug reports disallowed on the work profile: a bug report shared on the device (SEND_MULTIPLE of the
     * bug report type) resolves to the screen saying they are disabled, even with a mail app taking it; allowed
     * again, it goes to the mail app.
     */
    @Test
    public void disallowedBugReportsResolveToTheDisabledBugReportScreen() throws Exception {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.ShareActivity");
        ShadowPackageManager packages = Shadows.shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(mail);
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        share.addCategory(Intent.CATEGORY_DEFAULT);
        share.addDataType("application/vnd.android.bugreport");
        packages.addIntentFilterForActivity(mail, share);
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        Shadows.shadowOf(dpm).setProfileOwner(admin);
        PolicyEnforcer enforcer = new PolicyEnforcer(dpm, (UserManager) context.getSystemService(Context.USER_SERVICE),
                context, admin, dpm, new PreferredActivityManager(context, dpm, admin));
        Intent bugReport = new Intent(Intent.ACTION_SEND_MULTIPLE);
        bugReport.setType("application/vnd.android.bugreport");
        bugReport.addCategory(Intent.CATEGORY_DEFAULT);
        // Until a policy disallows bug reports, the screen is not offered.
        assertEquals(1, context.getPackageManager().queryIntentActivities(bugReport, 0).size());

        enforcer.setBugReportEnabled(false);

        ResolveInfo target = context.getPackageManager().resolveActivity(bugReport, 0);
        assertEquals(FakeBugReportActivity.class.getName(), target.activityInfo.name);
        // Another app (the system's bug report sharing) sends it.
        assertTrue(target.activityInfo.exported);

        enforcer.setBugReportEnabled(true);

        assertEquals(mail.getClassName(), context.getPackageManager().resolveActivity(bugReport, 0).activityInfo.name);
    }
}
