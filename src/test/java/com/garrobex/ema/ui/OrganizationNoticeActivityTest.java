package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.jobs.ActivationJob;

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

    @Test
    public void backDoesNotDismissTheNotice() {
        OrganizationNoticeActivity activity = open();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
