package com.brarovia.mobilefusion.client.actions.utils.device_administration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.JobType;

import com.garrobex.ema.service.core.utils.UnmanageReason;

import NorreNia.SecurityEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device policy manager's answers reach the client's jobs through its admin component. */
@RunWith(RobolectricTestRunner.class)
public class ClientDeviceAdminReceiverTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void sharedBugReportGoesToTheBugReportResponseJob() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceContainer.getInstance().initialize(app, true);
        Uri report = Uri.parse("content://bugreports/report-1");

        app.sendBroadcast(new Intent("android.app.action.BUGREPORT_SHARE", report)
                .setComponent(new ComponentName(app, ClientDeviceAdminReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();

        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(JobType.BUG_REPORT_RESPONSE_JOB.getActionName(), job.getAction());
        assertEquals(report, job.getParcelableExtra("BugReportUri"));
    }

    @Test
    public void disabledAdminUnmanagesTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceContainer.getInstance().initialize(app, true);

        app.sendBroadcast(new Intent("android.app.action.DEVICE_ADMIN_DISABLED")
                .setComponent(new ComponentName(app, ClientDeviceAdminReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();

        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(JobType.UNMANAGE_JOB.getActionName(), job.getAction());
        assertEquals(UnmanageReason.DEVICE_ADMIN_DISABLED, job.getSerializableExtra("unmamage_reason", UnmanageReason.class));
    }

    @Test
    public void failedDevicePasswordIsTrackedAsAFailedUnlock() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceContainer.getInstance().initialize(app, true);

        app.sendBroadcast(new Intent("android.app.action.ACTION_PASSWORD_FAILED")
                .setComponent(new ComponentName(app, ClientDeviceAdminReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();

        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(JobType.BIS_TRACKING_JOB.getActionName(), job.getAction());
        assertEquals(SecurityEvent.ACTION_DEVICE_FAILED_UNLOCKED_ATTEMPT.ordinal(), job.getIntExtra("event_pos", -1));
    }
}
