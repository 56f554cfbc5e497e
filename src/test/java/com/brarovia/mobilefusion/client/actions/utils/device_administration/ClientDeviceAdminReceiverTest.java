package com.brarovia.mobilefusion.client.actions.utils.device_administration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobType;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.core.utils.UnmanageReason;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import jobs.JobFactory;
import security.SecurityEvent;
import state.ActivationState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device policy manager's answers reach the client's jobs through its admin component. */
@RunWith(RobolectricTestRunner.class)
public class ClientDeviceAdminReceiverTest {

    @Before
    public void setUp() {
        // The Application's own start-up services are not the jobs these tests look for.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void sharedBugReportGoesToTheBugReportResponseJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri report = Uri.parse("content://bugreports/report-1");

        app.sendBroadcast(new Intent("android.app.action.BUGREPORT_SHARE", report)
                .setComponent(new ComponentName(app, ClientDeviceAdminReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();

        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(JobType.BUG_REPORT_RESPONSE_JOB.getActionName(), job.getAction());
        assertEquals(report, job.getParcelableExtra("BugReportUri"));

        // On an activated device the job keeps the shared report among the log snapshots, named after its last path
        // segment.
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(profile);
        shadowOf(app.getContentResolver()).registerInputStream(report, new ByteArrayInputStream(new byte[]{7, 8, 9}));
        JobResult[] outcome = new JobResult[1];
        new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(job, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
                outcome[0] = result;
            }
        }).run();
        assertEquals(JobResult.FINISHED, outcome[0]);
        assertArrayEquals(new byte[]{7, 8, 9},
                Files.readAllBytes(new File(app.getFilesDir(), "logs_download/report-1.zip").toPath()));
    }

    @Test
    public void disabledAdminUnmanagesTheDevice() {
        Application app = RuntimeEnvironment.getApplication();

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

        app.sendBroadcast(new Intent("android.app.action.ACTION_PASSWORD_FAILED")
                .setComponent(new ComponentName(app, ClientDeviceAdminReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();

        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(JobType.BIS_TRACKING_JOB.getActionName(), job.getAction());
        assertEquals(SecurityEvent.ACTION_DEVICE_FAILED_UNLOCKED_ATTEMPT.ordinal(), job.getIntExtra("event_pos", -1));
    }
}
