package policycontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.PersistableBundle;
import android.os.UserManager;
import java.util.Arrays;

import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.google.play.enterprise.proto.ConsistencyToken;
import com.google.play.enterprise.proto.Policy;

import password.PasswordPolicy2;
import password.PasswordPolicyException;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

import policy.PolicyEnforcer;

/** The AFW full-control policy controller that the platform picks without a Knox licence, as a profile owner. */
@RunWith(RobolectricTestRunner.class)
public class AfwPolicyControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app,
            "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    /** What the parent-profile instance answers for the personal password, which Robolectric does not keep. */
    private boolean personalPasswordSufficient;
    /** The last trust agent configuration the controller set, which Robolectric does not keep. */
    private PersistableBundle trustAgentConfig;
    private PasswordPolicy2 policy;
    private PlatformManager platformManager;

    /**
     * Robolectric's device policy service answers null where the platform's lists are never null (the metered
     * data list that every policy run compares); this one answers empty lists and otherwise the same defaults.
     */
    private void giveEmptyListsFrom(DevicePolicyManager manager) throws Exception {
        Field service = DevicePolicyManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(manager, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {service.getType()}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == List.class) {
                        return new ArrayList<>();
                    }
                    if (method.getName().equals("setTrustAgentConfiguration")) {
                        trustAgentConfig = (PersistableBundle) Arrays.stream(args)
                                .filter(a -> a instanceof PersistableBundle).findFirst().get();
                    }
                    if (method.getName().equals("isActivePasswordSufficientForDeviceRequirement")) {
                        return personalPasswordSufficient;
                    }
                    return type == boolean.class ? (Object) false
                            : type == int.class ? (Object) 0
                            : type == long.class ? (Object) 0L
                            : null;
                }));
    }

    @Before
    public void setUp() throws Exception {
        giveEmptyListsFrom(dpm);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setProfileOwner(admin);
        // The profile owner runs in the work profile, which has the personal user as parent.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setManagedProfile(true);
        platformManager = new PlatformManager(app, null, true, "AFW_FULL_CONTROL", false, KnoxLicenseKeyType.none, false, -1);
        policy = platformManager.getPolicyManager();
        // The controller sets the personal password through its own parent-profile instance, whose admin list
        // Robolectric keeps apart: the admin must be active there too.
        Field bridge = BasePolicyController.class.getDeclaredField("policyBridge");
        Field parent = PolicyEnforcer.class.getDeclaredField("secondaryPolicyManager");
        bridge.setAccessible(true);
        parent.setAccessible(true);
        shadowOf((DevicePolicyManager) parent.get(bridge.get(policy))).setActiveAdmin(admin);
    }

    private Policy personalPlayStorePolicy() throws Exception {
        String encoded = dpm.getApplicationRestrictions(admin, "com.android.vending")
                .getString("device_local_policy_personal");
        return ConsistencyToken.parseFrom(Base64.getDecoder().decode(encoded)).getDeviceLocalPolicy();
    }

    @Test
    public void profileOwnerPoliciesReachDevicePolicyManagerAndPlayStore() throws Exception {
        Map<String, String> policies = new HashMap<>();
        policies.put("personal.limit.apps", "whitelist");
        policies.put("personal.limit.apps.list", "[\"com.example.a\",\"com.example.b\"]");
        policies.put("password.afw.wipe.attempts", "8");

        policy.enforcePolicies(policies, new ArrayList<>());

        assertTrue(policy instanceof AfwPolicyController);
        assertEquals(8, dpm.getMaximumFailedPasswordsForWipe(admin));
        Policy playStore = personalPlayStorePolicy();
        assertEquals(Policy.ProductAvailabilityPolicy.ALLOWLIST, playStore.getProductAvailabilityPolicy());
        assertEquals(2, playStore.getProductPolicyCount());
        assertEquals("com.example.b", playStore.getProductPolicy(1).getProductionId().getPackageName());
        assertEquals(Policy.ProductPolicy.ProductAvailability.AVAILABLE,
                playStore.getProductPolicy(1).getProductAvailability());
    }

    @Test
    public void allAppsPolicyDropsTheEarlierAppList() throws Exception {
        Map<String, String> policies = new HashMap<>();
        policies.put("personal.limit.apps", "blacklist");
        policies.put("personal.limit.apps.list", "[\"com.example.a\"]");
        policy.enforcePolicies(policies, new ArrayList<>());
        assertEquals(Policy.ProductPolicy.ProductAvailability.BLOCKED,
                personalPlayStorePolicy().getProductPolicy(0).getProductAvailability());

        policy.enforcePolicies(new HashMap<>(), new ArrayList<>());

        Policy playStore = personalPlayStorePolicy();
        assertEquals(Policy.ProductAvailabilityPolicy.PRODUCT_AVAILABILITY_POLICY_UNSPECIFIED,
                playStore.getProductAvailabilityPolicy());
        assertEquals(0, playStore.getProductPolicyCount());
    }

    @Test
    public void unreadableAppListIsReportedAsAnItPolicyErrorAfterTheOtherPoliciesApply() throws Exception {
        Map<String, String> policies = new HashMap<>();
        policies.put("allowed.work.calendar.apps", "not a list");
        policies.put("allowed.certificates.apps", "not a list");
        policies.put("set.permitted.input.methods", "whitelist");
        policies.put("set.permitted.input.whitelisted", "not a list");
        policies.put("personal.limit.apps", "blacklist");

        PasswordPolicyException e = assertThrows(PasswordPolicyException.class,
                () -> policy.enforcePolicies(policies, new ArrayList<>()));

        assertEquals(ErrorCode.ERROR_IT_POLICY, e.errorCode);
        assertTrue(e.getMessage().contains("allowed.work.calendar.apps"));
        assertTrue(e.getMessage().contains("allowed.certificates.apps"));
        assertTrue(e.getMessage().contains("set.permitted.input.whitelisted"));
        assertEquals(Policy.ProductAvailabilityPolicy.BLOCKLIST, personalPlayStorePolicy().getProductAvailabilityPolicy());
    }

    /** System apps and input methods follow the IT policy from one run to the next. */
    @Test
    public void systemAppsAndInputMethodsFollowTheItPolicy() throws Exception {
        // Both system apps are on the device.
        for (String name : new String[] {"com.example.camera", "com.example.radio"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        Map<String, String> policies = new HashMap<>();
        policies.put("enable.system.app", "[\"com.example.camera\",\"com.example.radio\"]");
        policies.put("blacklist.app.current", "com.example.radio");
        policies.put("set.permitted.input.methods", "whitelist");
        policies.put("set.permitted.input.whitelisted", "[\"com.example.keyboard\"]");
        policy.enforcePolicies(policies, new ArrayList<>());

        assertTrue(shadowOf(dpm).wasSystemAppEnabled("com.example.camera"));
        assertFalse(dpm.isApplicationHidden(admin, "com.example.camera"));
        // A blacklisted app is suspended rather than enabled.
        assertFalse(shadowOf(dpm).wasSystemAppEnabled("com.example.radio"));
        assertEquals(Arrays.asList("com.example.keyboard"), dpm.getPermittedInputMethods(admin));

        // The next run drops the camera and permits every input method.
        policies.put("enable.system.app", "[]");
        policies.put("set.permitted.input.methods", "all");
        policy.enforcePolicies(policies, new ArrayList<>());

        assertTrue(dpm.isApplicationHidden(admin, "com.example.camera"));
        assertNull(dpm.getPermittedInputMethods(admin));
    }

    @Test
    public void trustAgentsTurnedOffByPolicyGetEveryUnlockFeatureOff() throws Exception {
        Map<String, String> policies = new HashMap<>();
        policies.put("allow.keyguard.trustagents", "false");

        policy.enforcePolicies(policies, new ArrayList<>());

        PersistableBundle config = trustAgentConfig;
        assertFalse(config.getPersistableBundle("google.trustagent.voiceunlock").getBoolean("enabled", true));
        assertFalse(config.getPersistableBundle("google.trustagent.placesunlock").getBoolean("custom_places_enabled", true));
        assertEquals(240, config.getInt("google.trustagent.idletimeout"));
    }

    /**
     * Robolectric answers a password expiration only to an admin active on that very instance, and every
     * parent-profile instance is a new one; no expiration is set here.
     */
    @Implements(DevicePolicyManager.class)
    public static class ShadowUnsetPasswordExpiration extends ShadowDevicePolicyManager {
        @Implementation
        @Override
        protected long getPasswordExpiration(ComponentName admin) {
            return 0;
        }
    }

    @Test
    @Config(shadows = ShadowUnsetPasswordExpiration.class)
    public void sufficientUnexpiredPasswordsGetNoPasswordReset() {
        // The work password and the personal (parent-profile) password are sufficient, and neither expires.
        personalPasswordSufficient = true;
        shadowOf(dpm).setActivePasswordSufficient(true);
        platformManager.getActivityLauncher().setForeground(true);

        ((AfwPolicyController) policy).enforcePasswordReset();

        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Only the parent-profile (personal) instance reports a password expiration, one long past. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowExpiredPersonalPassword extends ShadowDevicePolicyManager {
        @RealObject
        private DevicePolicyManager manager;

        @Implementation
        @Override
        protected long getPasswordExpiration(ComponentName admin) {
            return ReflectionHelpers.<Boolean>getField(manager, "mParentInstance") ? 1 : 0;
        }
    }

    @Test
    @Config(shadows = ShadowExpiredPersonalPassword.class)
    public void personalPasswordExpiryIsTheParentProfiles() {
        // What the password compliance check reads for the personal side: the parent profile's expiry.
        assertTrue(policy.isPersonalPasswordExpired());
        assertFalse(policy.isPasswordExpired());
    }

    /** Robolectric keeps no required password complexity; the platform keeps the one set last. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowRequiredComplexity extends ShadowDevicePolicyManager {
        int complexity;

        @Implementation
        protected void setRequiredPasswordComplexity(int passwordComplexity) {
            complexity = passwordComplexity;
        }

        @Implementation
        protected int getRequiredPasswordComplexity() {
            return complexity;
        }
    }

    @Test
    @Config(shadows = ShadowRequiredComplexity.class)
    public void workPasswordQualityOrComplexityIsSetAsTheRequiredComplexity() throws Exception {
        Map<String, String> policies = new HashMap<>();
        // Without a complexity, an alphanumeric quality of six or more characters is a high complexity.
        policies.put("password.afw.quality", "Alphanumeric");
        policies.put("password.afw.length.min.count", "6");
        policy.enforcePolicies(policies, new ArrayList<>());
        ShadowRequiredComplexity shadow = Shadow.extract(dpm);
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH, shadow.complexity);

        policies.put("password.afw.complexity", "Low");
        policy.enforcePolicies(policies, new ArrayList<>());
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW, shadow.complexity);
    }
}
