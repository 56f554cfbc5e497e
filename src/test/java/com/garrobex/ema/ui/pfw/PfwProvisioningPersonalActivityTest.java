package com.garrobex.ema.ui.pfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.brarovia.mobilefusion.client.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import broadcast.BroadcastRegistrar;

/**
 * The personal side of Knox work profile provisioning: it starts the provisioning screen inside
 * the container and announces the outcome in-app (ACTION.SET_GOOGLE_ACCOUNT_RESULT_AND_RESUME).
 */
@RunWith(RobolectricTestRunner.class)
public class PfwProvisioningPersonalActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> outcomes = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            outcomes.add(intent);
        }
    };

    @Before
    public void listen() {
        BroadcastRegistrar.getInstance(app).registerReceiver(listener, new IntentFilter("ACTION.SET_GOOGLE_ACCOUNT_RESULT_AND_RESUME"));
    }

    @After
    public void stopListening() {
        BroadcastRegistrar.getInstance(app).unregisterReceiver(listener);
    }

    private PfwProvisioningPersonalActivity open() {
        Intent intent = new Intent(app, PfwProvisioningPersonalActivity.class).putExtra("account", "alice@example.test");
        return Robolectric.buildActivity(PfwProvisioningPersonalActivity.class, intent).setup().get();
    }

    /** The outcome is delivered on the main thread. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent containerRequest(PfwProvisioningPersonalActivity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.garrobex.START_PROVISIONING_ACTIVITY_IN_KNOX", request.getAction());
        return request;
    }

    @Test
    public void continueStartsTheContainerSideAndAnnouncesItsResult() {
        PfwProvisioningPersonalActivity activity = open();
        activity.findViewById(R.id.pfw_continue_with_unlocking_knox_button).performClick();
        Intent request = containerRequest(activity);
        assertEquals("alice@example.test", request.getStringExtra("account"));

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("accountName", "alice"));
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, outcomes.size());
        assertTrue(outcomes.get(0).getBooleanExtra("googleAccountResultKey", false));
        assertEquals("alice", outcomes.get(0).getStringExtra("accountName"));
    }

    @Test
    public void anEmptyAnswerIsRetriedTwiceThenReportedAsAnError() {
        PfwProvisioningPersonalActivity activity = open();
        activity.findViewById(R.id.pfw_continue_with_unlocking_knox_button).performClick();
        for (int attempt = 0; attempt < 2; attempt++) {
            shadowOf(activity).receiveResult(containerRequest(activity), Activity.RESULT_CANCELED, null);
            assertFalse(activity.isFinishing());
        }
        shadowOf(activity).receiveResult(containerRequest(activity), Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(outcomes.get(0).getBooleanExtra("googleAccountResultKey", true));
        assertEquals("Empty response from container side activity. Managed profile could not be provisioned.",
                outcomes.get(0).getStringExtra("errorMessageKey"));
    }

    @Test
    public void backCancelsTheActivationAndLeaves() {
        PfwProvisioningPersonalActivity activity = open();
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals("Activation was cancelled by the user", outcomes.get(0).getStringExtra("errorMessageKey"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondContainerScreenLaunchesNothingAndIsReported() {
        // The manifest's container screen answers the intent; a second one makes it ambiguous.
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = app.getPackageName();
        other.activityInfo.name = "other.Provisioning";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.garrobex.START_PROVISIONING_ACTIVITY_IN_KNOX"), other);
        PfwProvisioningPersonalActivity activity = open();
        activity.findViewById(R.id.pfw_continue_with_unlocking_knox_button).performClick();
        idle();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.isFinishing());
        assertFalse(outcomes.get(0).getBooleanExtra("googleAccountResultKey", true));
        assertEquals("More than one activity can resolve cross-profile intent: other.Provisioning; "
                + PfwProvisioningContainerActivity.class.getName() + "; ",
                outcomes.get(0).getStringExtra("errorMessageKey"));
    }
}
