package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.ema.ui.applications.SSAMActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.result.JobResult;
import state.ActivationState;

/**
 * An app store deep link: the screen asks EMAService (through JobDispatcher) for the app store data
 * and routes the androidId of the link to the Play Store or to SSAM.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    private void runJob(Intent job) {
        try {
            new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(job, new Job.CompletionHandler() {
                @Override
                public boolean checkGate(boolean background, int priority) {
                    return false;
                }

                @Override
                public void complete(JobResult result, boolean reschedule) {
                }
            }).run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the link and answers the app store job that reaches EMAService with the given data (null: the job itself answers). */
    private DeepLinkActivity open(String link, Bundle storeData) throws InterruptedException {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, DeepLinkActivity.class);
        DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, intent).setup().get();
        // The bound EMAService answers the activation state from its job queue's thread, on the main looper.
        BaseViewModel model = activity.obtainViewModel();
        for (long end = System.currentTimeMillis() + 10000; model.getActivationStateLiveData().getValue() == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Robolectric also records the view model's binds as started services; the job is the one with a receiver.
        Intent job = shadowOf(app).getNextStartedService();
        while (job != null && !job.hasExtra("ResultReceiver")) {
            job = shadowOf(app).getNextStartedService();
        }
        assertEquals("GET_DATA_FOR_BB_APPSTORE_JOB", job.getStringExtra("IntentType"));
        assertEquals(EMAService.class.getName(), job.getComponent().getClassName());
        if (storeData == null) {
            // The service's own app store job answers.
            runJob(job);
        } else {
            ResultReceiver receiver = job.getParcelableExtra("ResultReceiver", ResultReceiver.class);
            receiver.send(0, storeData);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Bundle storeData(String activationType, boolean ssam) {
        Bundle data = new Bundle();
        data.putString("ACTIVATION_TYPE", activationType);
        data.putBoolean("IS_SSAM_AVAILABLE", ssam);
        return data;
    }

    @Test
    public void workProfileActivationOpensThePlayStorePage() throws Exception {
        DeepLinkActivity activity = open("uem://apps?androidId=com.example.mail", storeData("AFW_WORK_SPACE_ONLY", true));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.example.mail"), next.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherActivationsOpenSsamWhenItIsAvailable() throws Exception {
        DeepLinkActivity activity = open("uem://apps?androidId=com.example.mail", storeData("MDM", true));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SSAMActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.example.mail", next.getStringExtra("appId"));

        // a work profile without a Google account has no Play Store: SSAM too
        Bundle noGoogleAccount = storeData("AFW_WORK_SPACE_ONLY", true);
        noGoogleAccount.putBoolean("IS_AFW_WITHOUT_GOOGLE_ACCOUNT", true);
        Intent ssam = shadowOf(open("uem://apps?androidId=com.example.mail", noGoogleAccount)).getNextStartedActivity();
        assertEquals(SSAMActivity.class.getName(), ssam.getComponent().getClassName());
    }

    @Test
    public void linkWithoutAppIdOrWithoutStoreOpensNothing() throws Exception {
        DeepLinkActivity noId = open("uem://apps", storeData("AFW_WORK_SPACE_ONLY", true));
        assertNull(shadowOf(noId).getNextStartedActivity());
        assertTrue(noId.isFinishing());

        DeepLinkActivity noStore = open("uem://apps?androidId=com.example.mail", storeData("MDM", false));
        assertNull(shadowOf(noStore).getNextStartedActivity());
        assertTrue(noStore.isFinishing());
    }

    /** A full-control device enrolled without a Google account has no Play Store: the app store job sends the link to SSAM. */
    @Test
    public void fullControlWithoutAGoogleAccountOpensSsamFromTheAppStoreJob() throws Exception {
        try {
            Db db = ServiceContainer.getInstance().getDb();
            DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
            directBoot.setManagementType("AFW_FULL_CONTROL");
            directBoot.setActivationStatus(ActivationState.ACTIVATED);
            db.saveProfile(directBoot);
            // The platform takes its management type at creation: the container is made anew, as after an activation.
            ServiceContainer.reinitialize();
            db = ServiceContainer.getInstance().getDb();
            // Once activated, the personal side's own activation screen is turned off.
            ServiceContainer.getInstance().getPlatformManager().disablePersonalCsrActivity();
            db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));
            MaConfigDataProfile maConfig = db.loadProfile(DbEnum.MACONFIG_DATA);
            maConfig.setSsamEnabled("true");
            maConfig.setSSAMUrl("https://ssam.example.com");
            db.saveProfile(maConfig);

            Intent next = shadowOf(open("uem://apps?androidId=com.example.mail", null)).getNextStartedActivity();

            assertEquals(SSAMActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("com.example.mail", next.getStringExtra("appId"));
        } finally {
            ContainerReset.reset();
        }
    }
}
