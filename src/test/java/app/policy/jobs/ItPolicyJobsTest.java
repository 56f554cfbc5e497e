package app.policy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.UserManager;

import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobAction;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MisaBexProfile;

import jobs.JobFactory;
import state.ActivationState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * IT policy jobs on an activated full-control (device owner) client: the policy values travel in
 * the job's intent, the platform's policy manager applies them through DevicePolicyManager, and
 * the job answers through its ResultReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ItPolicyJobsTest {

    private Context context;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private JobFactory jobFactory;
    private final List<JobResult> results = new ArrayList<>();
    private int resultCode;
    private Bundle resultData;

    private final Job.CompletionHandler completion = new Job.CompletionHandler() {
        @Override
        public boolean checkGate(boolean background, int priority) {
            return true;
        }

        @Override
        public void complete(JobResult result, boolean reschedule) {
            results.add(result);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        admin = new ComponentName(context,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        Shadows.shadowOf(dpm).setDeviceOwner(admin);

        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);
        // As activation ends: the container is built again for the activated full control platform.
        ServiceContainer.reinitialize();
        ServiceContainer container = ServiceContainer.getInstance();
        // Full control jobs run once the personal side is turned off.
        container.getPlatformManager().disablePersonalCsrActivity();
        jobFactory = new JobFactory(context, container);
        // The Application's start started its own services: none is a policy job's doing.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
    }

    @After
    public void tearDown() {
        new ServiceContainer() {{
            instance = new ServiceContainer() { };
        }};
    }

    private UserManager userManager() {
        return (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    private Intent intent(JobAction action) {
        Intent intent = new Intent(action.toString());
        intent.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                resultCode = code;
                resultData = data;
            }
        });
        return intent;
    }

    private void run(Intent intent) throws Exception {
        jobFactory.createIntentJob(intent, completion).run();
    }

    @Test
    public void itPolicyValuesAreEnforcedThroughDevicePolicyManager() throws Exception {
        HashMap<String, String> policy = new HashMap<>();
        policy.put("restriction.disable.camera", "true");
        // Keyguard off on the device: the device owner's and the personal keys together.
        policy.put("allow.keyguard", "false");
        policy.put("personal.allow.keyguard", "false");
        policy.put("personal.disallow.modify.accounts.google", "true");
        Intent intent = intent(JobAction.SET_PERSONAL_IT_POLICY);
        intent.putExtra("personalPolicyValues", policy);

        run(intent);

        assertEquals(JobResult.FINISHED, results.get(0));
        assertEquals(0, resultCode);
        assertTrue(resultData.getStringArrayList("policyErrors").isEmpty());
        assertTrue(dpm.getCameraDisabled(admin));
        assertEquals(Integer.MAX_VALUE, dpm.getKeyguardDisabledFeatures(admin));
        assertEquals(Arrays.asList("com.google"), Arrays.asList(dpm.getAccountTypesWithManagementDisabled()));
        // Debugging features are disallowed unless the policy allows them.
        assertTrue(userManager().hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
    }

    @Test
    public void storedItPolicyIsAppliedByTheReapplyJob() throws Exception {
        Db db = ServiceContainer.getInstance().getDb();
        MisaBexProfile itPolicy = db.getOrCreateProfile("MISABEX", DbEnum.IT_POLICY);
        HashMap<String, String> policy = new HashMap<>();
        policy.put("restriction.disable.camera", "true");
        itPolicy.setPolicies(policy);
        db.saveProfile(itPolicy);

        run(com.garrobex.ema.service.JobIntentFactory.buildIntent(app.jobs.JobFactory.createReapplyMisaBexJob(), context));

        assertEquals(JobResult.FINISHED, results.get(0));
        assertTrue(dpm.getCameraDisabled(admin));
        // Applying ends the chain: the job does not schedule itself again.
        assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void laterPolicyWithoutTheRestrictionsLiftsThem() throws Exception {
        HashMap<String, String> policy = new HashMap<>();
        policy.put("restriction.disable.camera", "true");
        policy.put("personal.disallow.modify.accounts.google", "true");
        Intent first = intent(JobAction.SET_PERSONAL_IT_POLICY);
        first.putExtra("personalPolicyValues", policy);
        run(first);

        HashMap<String, String> relaxed = new HashMap<>();
        relaxed.put("personal.disallow.debugging.features", "false");
        Intent second = intent(JobAction.SET_PERSONAL_IT_POLICY);
        second.putExtra("personalPolicyValues", relaxed);
        run(second);

        assertFalse(dpm.getCameraDisabled(admin));
        assertEquals(0, dpm.getAccountTypesWithManagementDisabled().length);
        assertFalse(userManager().hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
    }

    @Test
    public void screenTimeoutJobAnswersWithThePreviousTimeout() throws Exception {
        Intent first = intent(JobAction.SET_SCREEN_TIMEOUT_ON_PERSONAL_SIDE);
        first.putExtra("ScreenTimeoutValueKey", 60);
        run(first);
        assertEquals(0, resultData.getInt("ScreenTimeoutValueKey"));

        Intent second = intent(JobAction.SET_SCREEN_TIMEOUT_ON_PERSONAL_SIDE);
        second.putExtra("ScreenTimeoutValueKey", 120);
        run(second);
        assertEquals(60, resultData.getInt("ScreenTimeoutValueKey"));
    }

    @Test
    public void policyJobsAreSkippedBeforeActivation() throws Exception {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.NOT_ACTIVATED);
        db.saveProfile(directBoot);
        HashMap<String, String> policy = new HashMap<>();
        policy.put("restriction.disable.camera", "true");
        Intent intent = intent(JobAction.SET_PERSONAL_IT_POLICY);
        intent.putExtra("personalPolicyValues", policy);

        run(intent);

        assertEquals(JobResult.SKIPPED, results.get(0));
        assertEquals(-2, resultCode);
        assertFalse(dpm.getCameraDisabled(admin));
    }
}
