package com.garrobex.ema.event.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;


import com.google.firebase.messaging.RemoteMessage;

import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.persistence.CertProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.ui.entrust.SmartCredentialListActivity;
import com.solmetro.gd.pki.CredentialsProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Collections;

import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.AccountReAuthRequiredJob;
import app.jobs.Bb2faFcmPokeJob;
import app.jobs.BootUpJob;
import app.jobs.DeviceTimeChangedJob;
import app.jobs.DirectBootUpJob;
import app.jobs.FcmPokeJob;
import app.jobs.FcmRegisterPollJob;
import app.jobs.FcmShowNewAssignedAppNotificationJob;
import app.jobs.GdSmartCredentialProfileJob;
import app.jobs.Job;
import app.jobs.JobType;
import app.jobs.LocaleChangedJob;
import app.jobs.PackageReplacedJob;
import app.jobs.RestartForDynamicsMigrationJob;
import app.jobs.StoreAppFeedbackJob;
import app.jobs.result.JobResult;
import state.ActivationState;

/**
 * Each receiver, sent its broadcast, starts EMAService with an intent that the JobFactory turns
 * into the job the receiver's code names.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Job.CompletionHandler handler = new Job.CompletionHandler() {
        @Override
        public boolean checkGate(boolean background, int priority) {
            return false;
        }

        @Override
        public void complete(JobResult result, boolean reschedule) {
        }
    };

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The Application's own start-up (its GT MDMProvider service) is not a receiver's doing.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) {
        }
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA));
    }

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    /** The intent the receiver started EMAService with, turned into its job. */
    private Job startedJob() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EMAService.class.getName(), started.getComponent().getClassName());
        return new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(started, handler);
    }

    @Test
    public void bootCompletedStartsTheBootUpJob() throws Exception {
        // The manifest hands the platform's boot broadcast to this receiver (enabled by ReceiverManager).
        assertTrue(app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()),
                PackageManager.MATCH_DISABLED_COMPONENTS).stream().anyMatch(r -> BootReceiver.class.getName().equals(r.activityInfo.name)));
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(startedJob() instanceof BootUpJob);
        new BootReceiver().onReceive(app, new Intent("android.intent.action.QUICKBOOT_POWERON"));
        assertTrue(startedJob() instanceof BootUpJob);
    }

    /** Polls do not survive a reboot: the boot job of an activated device starts them again. */
    @Test
    public void bootOfAnActivatedDeviceStartsItsPollsAgain() throws Exception {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(profile);

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        startedJob().run();

        ArrayList<String> polls = new ArrayList<>();
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            polls.add(started.getStringExtra("IntentType"));
        }
        assertTrue(polls.contains(JobType.COMMAND_POLL.toString()));
        assertTrue(polls.contains(JobType.DEVICE_INFO_POLL.toString()));
    }

    @Test
    public void localeChangeTimeSetAndAppUpdateAreForwardedAsTheirJobs() throws Exception {
        new LocaleChangedReceiver().onReceive(app, new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertTrue(startedJob() instanceof LocaleChangedJob);

        new TimeSetReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertTrue(startedJob() instanceof DeviceTimeChangedJob);

        new MyPackageReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent started = shadowOf(app).getNextStartedService();
        Job job = new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(started, handler);
        assertTrue(job instanceof PackageReplacedJob);
        // The client's own update is told apart from another app's by this flag.
        assertTrue(started.getBooleanExtra("bes.client.application", false));
    }

    @Test
    public void pushMessageStartsThePokeJobOfItsSender() throws Exception {
        FCMServiceReceiver receiver = Robolectric.setupService(FCMServiceReceiver.class);
        Bundle fromTwoFactorServer = new Bundle();
        fromTwoFactorServer.putString("srvr", "bb2fa.example.com");

        receiver.onMessageReceived(new RemoteMessage(fromTwoFactorServer));
        assertTrue(startedJob() instanceof Bb2faFcmPokeJob);

        receiver.onMessageReceived(new RemoteMessage(new Bundle()));
        assertTrue(startedJob() instanceof FcmPokeJob);

        Bundle fromAppStore = new Bundle();
        fromAppStore.putString("sender", "apps");
        receiver.onMessageReceived(new RemoteMessage(fromAppStore));
        assertTrue(startedJob() instanceof FcmShowNewAssignedAppNotificationJob);

        // A new token starts the FCM registration poll, which the facade finds by its IntentType.
        receiver.onNewToken("new-token");
        Intent poll = shadowOf(app).getNextStartedService();
        assertTrue(new JobFactory(app, ServiceContainer.getInstance()).createPollJob(poll.getStringExtra("IntentType"), handler) instanceof FcmRegisterPollJob);
    }

    @Test
    public void containerMigrationStartsTheRestartJob() throws Exception {
        GDContainerMigrationPendingReceiver.getInstance().onReceive(app, new Intent("com.solmetro.gd.CONTAINER_MIGRATION_PENDING"));

        assertTrue(startedJob() instanceof RestartForDynamicsMigrationJob);
    }

    @Test
    public void directBootStartsTheDirectBootUpJob() throws Exception {
        new DirectBootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));

        assertTrue(startedJob() instanceof DirectBootUpJob);
    }

    @Test
    public void accountReAuthRequestIsForwardedAsItsJob() throws Exception {
        new AccountReAuthRequiredReceiver().onReceive(app, new Intent("com.google.android.gms.auth.ACCOUNT_REAUTH_REQUIRED"));

        assertTrue(startedJob() instanceof AccountReAuthRequiredJob);
    }

    @Test
    public void appFeedbackOfABoundAppStartsTheStoreJobWithEachReportedState() throws Exception {
        // enabled as AppFeedbackSender enables it for an AFW activation; then a managed app binds and sends its state
        ServiceContainer.getInstance().getPlatformManager().getComponentToggler().setComponentEnabled(true, FeedbackServiceReceiver.class);
        IBinder bound = start.HostInstrumentation.bindAsAnotherApp(app, new Intent("androidx.enterprise.feedback.action.APP_STATES").setPackage(app.getPackageName()));
        shadowOf(app.getPackageManager()).setNameForUid(10123, "com.example.mail");
        Bundle state = new Bundle();
        state.putString("key", "sync");
        state.putInt("severity", 2);
        state.putString("message", "Sync failed");
        Message message = Message.obtain();
        message.getData().putParcelableArrayList("states", new ArrayList<>(Collections.singletonList(state)));
        message.getData().putBoolean("requestSync", true);
        ShadowBinder.setCallingUid(10123);
        new Messenger(bound).send(message);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).peekNextStartedService();
        ArrayList<Bundle> states = started.getBundleExtra("applicationFeedback").getParcelableArrayList("applicationFeedback");
        assertEquals("com.example.mail", states.get(0).getString("APP_FEEDBACK_PACKAGE_NAME"));
        assertEquals("sync", states.get(0).getString("APP_STATE_KEY"));
        assertTrue(started.getBooleanExtra("immediate", false));
        assertEquals("Sync failed", states.get(0).getString("APP_STATE_MESSAGE"));
        assertTrue(startedJob() instanceof StoreAppFeedbackJob);
    }

    @Test
    public void gdCredentialImportRequestStartsTheSmartCredentialJobAndOtherStatesAreFiltered() throws Exception {
        String action = "com.solmetro.gd.pki.CREDENTIAL_PROFILE_EVENT";
        GDCredentialChangeReceiver.getInstance().onReceive(app, new Intent(action)
                .putExtra(CredentialsProfile.EXTRA_STATE, CredentialsProfile.State.GDCredentialsProfileStateImportDue.name()));
        assertTrue(startedJob() instanceof GdSmartCredentialProfileJob);

        GDCredentialChangeReceiver.getInstance().onReceive(app, new Intent(action));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void gdCredentialImportOfAProfileNotInstalledOpensTheSmartCredentialList() throws Exception {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(profile);
        CertProfile cert = db.loadProfile("credential-1", DbEnum.CREDENTIAL_CERT);
        cert.setInstallStatus(CertProfile.CertificateInstallStatus.NOT_INSTALLED);
        db.saveProfile(cert);

        GDCredentialChangeReceiver.getInstance().onReceive(app, new Intent("com.solmetro.gd.pki.CREDENTIAL_PROFILE_EVENT")
                .putExtra(CredentialsProfile.EXTRA_ID, "credential-1")
                .putExtra(CredentialsProfile.EXTRA_STATE, CredentialsProfile.State.GDCredentialsProfileStateImportNow.name()));
        startedJob().run();
        shadowOf(Looper.getMainLooper()).idle();

        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(SmartCredentialListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(0, list.getIntExtra("credential_import_error_extra", -1));
    }

    @Test
    public void broadcastWithAnotherActionStartsNothing() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCALE_CHANGED));
        new LocaleChangedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNull(shadowOf(app).getNextStartedService());
    }
}
