package playservices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobPriority;
import app.jobs.result.JobResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The personal side lifts the Play Store restriction that held back Play services updates during activation. */
@RunWith(RobolectricTestRunner.class)
public class RestorePlayServicesUpdatesJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void playServicesMayUpdateAgainAndOtherStoreRestrictionsStay() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceContainer.getInstance().initialize(app, true);
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(admin);
        Bundle blocked = new Bundle();
        blocked.putBoolean("enterprise_setup_v2", true);
        blocked.putBoolean("other", true);
        dpm.setApplicationRestrictions(admin, "com.android.vending", blocked);

        new RestorePlayServicesUpdatesJob(new Intent(), new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }, JobPriority.NORMAL).computeResult();

        Bundle restrictions = dpm.getApplicationRestrictions(admin, "com.android.vending");
        assertFalse(restrictions.getBoolean("enterprise_setup_v2"));
        assertTrue(restrictions.getBoolean("other"));
    }
}
