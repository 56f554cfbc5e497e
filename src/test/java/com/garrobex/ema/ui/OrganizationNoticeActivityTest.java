package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.brarovia.mobilefusion.client.R;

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

/** The organization notice that activation waits on: the user accepts, or declines after confirming. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationNoticeActivityTest {

    private static OrganizationNoticeActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrganizationNoticeActivity.class)
                .putExtra("OrganizationNotice", "Your device is monitored.");
        return Robolectric.buildActivity(OrganizationNoticeActivity.class, intent).setup().get();
    }

    @After
    public void resetAnswers() {
        ActivationJob.orgNoticeAccepted = false;
        ActivationJob.orgNoticeDeclined = false;
        ContainerReset.reset();
    }

    @Test
    public void showsTheNoticeAndAcceptRecordsTheAnswer() {
        OrganizationNoticeActivity activity = open();
        assertEquals("Your device is monitored.", ((TextView) activity.findViewById(R.id.org_notice_text_view)).getText().toString());
        assertEquals(activity.getString(R.string.organization_notice_title),
                ((TextView) activity.findViewById(R.id.org_notice_title_view)).getText().toString());

        activity.findViewById(R.id.button_accept).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(ActivationJob.orgNoticeAccepted);
        assertFalse(ActivationJob.orgNoticeDeclined);
    }

    @Test
    public void declineAsksFirstAndOnlyYesDeclines() {
        OrganizationNoticeActivity activity = open();
        activity.findViewById(R.id.button_decline).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "No"
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertFalse(ActivationJob.orgNoticeDeclined);

        activity.findViewById(R.id.button_decline).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(ActivationJob.orgNoticeDeclined);
    }

    /** Activation waits on the notice: a rotation of the notice is no answer, and the accept after it ends the wait. */
    @Test
    public void activationWaitsThroughARotationOfTheNoticeForTheAnswer() throws Exception {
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
        Method showNotice = ActivationJob.class.getDeclaredMethod("showOrganizationNotice", String.class);
        showNotice.setAccessible(true);
        Throwable[] failure = new Throwable[1];
        Thread jobThread = new Thread(() -> {
            try {
                showNotice.invoke(job, "Your device is monitored.");
            } catch (InvocationTargetException e) {
                failure[0] = e.getCause();
            } catch (ReflectiveOperationException e) {
                failure[0] = e;
            }
        });
        jobThread.start();
        while (jobThread.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent notice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<OrganizationNoticeActivity> controller =
                Robolectric.buildActivity(OrganizationNoticeActivity.class, notice).setup();

        controller.recreate();
        jobThread.join(300);
        assertTrue(jobThread.isAlive());

        controller.get().findViewById(R.id.button_accept).performClick();
        controller.pause().stop().destroy();
        jobThread.join(5000);
        assertFalse(jobThread.isAlive());
        assertNull(String.valueOf(failure[0]), failure[0]);
    }

    @Test
    public void backDoesNotDismissTheNotice() {
        OrganizationNoticeActivity activity = open();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
