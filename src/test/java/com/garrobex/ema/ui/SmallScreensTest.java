package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.ActivationJob;
import app.jobs.Job;
import app.jobs.JobPriority;
import app.jobs.result.JobResult;

/** The one-button screens: activation pause, personal DPC, bug report stand-in, privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    @Test
    public void activationPauseOpensSettingsOrContinues() {
        ActivationPauseActivity activity = Robolectric.buildActivity(ActivationPauseActivity.class).setup().get();
        activity.findViewById(R.id.activation_open_settings_button).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.activation_continue_button).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Activation waits on the pause screen: a rotation of it does not let activation go on, Continue does. */
    @Test
    public void activationPausedWaitsThroughARotationUntilContinue() throws Exception {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        ActivationJob job = new ActivationJob(new Intent(), new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return true;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }, JobPriority.NORMAL);
        Method showPause = ActivationJob.class.getDeclaredMethod("showActivationPause");
        showPause.setAccessible(true);
        Thread jobThread = new Thread(() -> {
            try {
                showPause.invoke(job);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        jobThread.start();
        while (jobThread.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        ActivityController<ActivationPauseActivity> controller = Robolectric.buildActivity(ActivationPauseActivity.class).setup();

        controller.recreate();
        jobThread.join(300);
        assertTrue(jobThread.isAlive());

        controller.get().findViewById(R.id.activation_continue_button).performClick();
        jobThread.join(5000);
        assertFalse(jobThread.isAlive());
    }

    @Test
    public void personalDpcIgnoresBackAndItsButtonDisablesTheApp() {
        PersonalDPCActivity activity = Robolectric.buildActivity(PersonalDPCActivity.class).setup().get();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.personal_dpc_button).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                activity.getPackageManager().getApplicationEnabledSetting(activity.getPackageName()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bugReportStandInSaysDisabledAndOkCloses() {
        FakeBugReportActivity activity = Robolectric.buildActivity(FakeBugReportActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.disabled_bug_report_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** The policy text is read from the assets' privacy/privacyPolicy.txt and shown without an error. */
    @Test
    public void privacyPolicyShowsItsText() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertFalse(((TextView) activity.findViewById(R.id.privacy_policy_textview)).getText().toString().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }
}
