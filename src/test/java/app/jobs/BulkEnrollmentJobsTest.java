package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.ema.event.receiver.BulkEnrollmentReceiver;
import com.garrobex.ema.service.persistence.BulkProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.ui.SplashScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import dispatch.JobDispatcher;

/**
 * Knox bulk enrollment on a device not yet activated: the LAUNCH_APP broadcast stores the UMC launch data
 * and opens the splash screen for a bulk enrollment, and a bulk enrollment that ends without activation
 * gives the app secret back to Knox in an UNENROLL broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class BulkEnrollmentJobsTest {

    /** The Knox UMC provider, holding the launch parameters of the bulk profile. */
    public static class UmcProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"KEY_APP_SECRET", "KEY_APP_PAYLOAD"});
            cursor.addRow(new Object[] {"umc-secret", "{\"mdmProfileCustomData\":\"{\\\"URL\\\":\\\"https://uem.example.com\\\"}\","
                    + "\"deviceCustomData\":\"{\\\"userName\\\":\\\"jdoe\\\",\\\"password\\\":\\\"\\\"}\"}"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Application app;
    private JobResult result;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The services the Application started itself.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA));
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    private void runStartedJob() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(started, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult jobResult, boolean reschedule) {
                result = jobResult;
            }
        }).run();
        assertEquals(JobResult.FINISHED, result);
    }

    @Test
    public void knoxLaunchStoresTheUmcDataAndOpensTheSplashScreenForABulkEnrollment() throws Exception {
        Robolectric.setupContentProvider(UmcProvider.class, "com.sec.enterprise.knox.cloudmdm.smdms.provider");
        // Knox launches the client before enrolment has stored any bulk data.
        Db db = ServiceContainer.getInstance().getDb();
        Intent launch = new Intent("com.sec.enterprise.knox.intent.action.LAUNCH_APP");
        launch.putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID", "knox-device");
        new BulkEnrollmentReceiver().onReceive(app, launch);

        runStartedJob();

        BulkProfile bulk = (BulkProfile) db.getProfile(DbEnum.BULK_DATA);
        assertTrue(bulk.isBulkEnrollment());
        assertEquals("https://uem.example.com", bulk.getBulkHost());
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("isBulkEnrollment", false));
        assertEquals("jdoe", splash.getStringExtra("bulkUsername"));
        assertEquals("umc-secret", splash.getStringExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET"));
    }

    @Test
    public void bulkEnrollmentEndedWithoutActivationGivesTheAppSecretBackToKnox() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("com.sec.enterprise.knox.intent.extra.APP_SECRET", "s3cr3t");
        JobDispatcher.getInstance().bulkUnenroll(app, extras);

        runStartedJob();

        Intent unenroll = null;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("com.sec.enterprise.knox.intent.action.UNENROLL".equals(broadcast.getAction())) {
                unenroll = broadcast;
            }
        }
        assertEquals("s3cr3t", unenroll.getStringExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET"));
    }

    /** Without an app secret in the extras the UNENROLL broadcast carries the secret of the UMC launch data. */
    @Test
    public void bulkUnenrollWithoutASecretGivesBackTheUmcSecret() throws Exception {
        Robolectric.setupContentProvider(UmcProvider.class, "com.sec.enterprise.knox.cloudmdm.smdms.provider");
        JobDispatcher.getInstance().bulkUnenroll(app, new Bundle());

        runStartedJob();

        Intent unenroll = null;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("com.sec.enterprise.knox.intent.action.UNENROLL".equals(broadcast.getAction())) {
                unenroll = broadcast;
            }
        }
        assertEquals("umc-secret", unenroll.getStringExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET"));
    }

    /** A Knox launch whose UMC provider holds no launch data marks nothing as bulk and opens no screen. */
    @Test
    public void knoxLaunchWithoutUmcDataStartsNoBulkEnrollment() throws Exception {
        Intent launch = new Intent("com.sec.enterprise.knox.intent.action.LAUNCH_APP");
        launch.putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID", "knox-device");
        new BulkEnrollmentReceiver().onReceive(app, launch);

        runStartedJob();

        assertNull(ServiceContainer.getInstance().getDb().getProfile(DbEnum.BULK_DATA));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
