package com.garrobex.ema.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;

import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;
import com.garrobex.ema.service.persistence.Bb2faProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.GeoLocationProfile;
import com.garrobex.ema.ui.notifications.ComplianceFakeActivity;
import com.garrobex.ema.ui.policy.ConfirmCredentialsActivity;
import com.garrobex.ema.ui.policy.PasswordChangeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;



import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import app.device2.NotificationHelper;
import app.jobs.JobRequest;
import app.jobs.JobType;
import app.otp.OtpGenerator;
import password.PasswordChangeWaiter;
import state.ActivationState;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import android.app.admin.SystemUpdatePolicy;
import com.garrobex.emalib.util.StateKey;
import com.garrobex.ema.service.persistence.EULAProfile;
import com.garrobex.ema.service.platform.common.srrestriction.FreezePeriodsDTO;
import com.garrobex.ema.uiservicecontract.EulaAcceptanceData;
import java.time.MonthDay;

/**
 * EMAService started or bound: a start without an intent queues the recovery job, a bound
 * client's password request runs the SetDevicePasswordJob and gets its result back (its token
 * clear the ClearPersonalPasswordTokenJob, its token check the ShowConfirmPersonalCredentialsDialog, its password enforcement
 * the EnforceDevicePasswordQualityJob, its credentials request the ShowConfirmPersonalCredentialsDialogJob, its OTP request the
 * Bb2faGenerateOtpJob, its password compliance request the ShowDevicePasswordComplianceNotificationJob), EmaServiceConnector hands the bound service to its caller,
 * and EMADeviceAdminService keeps EMAService bound while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class EMAServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(profile);
    }

    @After
    public void tearDown() throws Exception {
        ActivationChecker.getInstance().setContext(null);
        ContainerReset.reset();
    }

    private boolean sent(JobType type) {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        return started.stream().anyMatch(intent -> type.getActionName().equals(intent.getAction()));
    }

    /** Calls the binder from another thread, as a bound client does, while the main looper runs the job. */
    private static Bundle answerOf(Callable<Bundle> call) throws Exception {
        CompletableFuture<Bundle> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!answer.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answer.get(1, TimeUnit.SECONDS);
    }

    /** The personal side of a fully managed device with a work profile, activated. */
    private void activatedFullControl() {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        profile.setManagementType("AFW_FULL_CONTROL");
        profile.setPlatformActivated(true);
        db.saveProfile(profile);
        // The platform takes its management type at creation: the container is made anew, as after an activation.
        ServiceContainer.reinitialize();
        // Once activated, the personal side's own activation screen is turned off.
        ServiceContainer.getInstance().getPlatformManager().disablePersonalCsrActivity();
    }

    @Test
    public void restartWithoutAnIntentQueuesTheRecoveryJob() {
        ServiceController<EMAService> service = Robolectric.buildService(EMAService.class).create();
        assertTrue(sent(JobType.CLIENT_UPGRADE_JOB));

        // Sticky: the platform restarts the service without an intent, and that start queues the recovery job.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));

        assertTrue(sent(JobType.RECOVERY_JOB));
    }

    @Test
    public void startWithAnActionNoJobTakesQueuesTheRecoveryJob() {
        ServiceController<EMAService> service = Robolectric.buildService(EMAService.class).create();

        assertEquals(Service.START_STICKY, service.get().onStartCommand(new Intent("com.example.NO_SUCH_JOB"), 0, 1));

        assertTrue(sent(JobType.RECOVERY_JOB));
    }

    /** A poll alarm the scheduler set fires at the service: the poll it names runs and sets its next alarm. */
    @Test
    public void firedPollAlarmRunsItsPollWhichSetsItsNextAlarm() throws Exception {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        profile.setToken("device-token");
        db.saveProfile(profile);
        GeoLocationProfile location = db.getOrCreateProfile("location", DbEnum.GEOLOCATION_PROFILE);
        location.setMinTime(120000L);
        db.saveProfile(location);
        ServiceContainer.getInstance().getJobScheduler().schedulePollIn(JobType.SEND_GPS_POLL, 60000L);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();

        Robolectric.buildService(EMAService.class).create().get().onStartCommand(fired, 0, 1);

        // The poll runs on the job queue's thread: it clears the alarm that fired and sets the next one.
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        long end = System.currentTimeMillis() + 10000;
        while ((next == null || next.triggerAtTime - SystemClock.elapsedRealtime() != 120000L)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            next = alarms.peekNextScheduledAlarm();
        }
        assertEquals(JobType.SEND_GPS_POLL.toString(), shadowOf(next.operation).getSavedIntent().getStringExtra("IntentType"));
        assertEquals(120000L, next.triggerAtTime - SystemClock.elapsedRealtime());
    }

    /** The permission screen hands the service what the user granted: the phone state starts the device report poll. */
    @Test
    public void grantedPhoneStatePermissionStartsTheDeviceReport() throws Exception {
        IEMAService binder = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));

        // The lists arrive as a binder call unparcels them.
        binder.replaceLists(new ArrayList<>(Collections.singletonList(Manifest.permission.READ_PHONE_STATE)), new ArrayList<>());

        // The job runs on the job queue's thread.
        long end = System.currentTimeMillis() + 10000;
        boolean reportStarted = false;
        while (!reportStarted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            reportStarted = new ArrayList<>(shadowOf(app).getAllStartedServices()).stream()
                    .anyMatch(intent -> JobType.DEVICE_INFO_POLL.toString().equals(intent.getStringExtra("IntentType")));
        }
        assertTrue(reportStarted);
    }

    /** A start whose job asks for the foreground (Dynamics has its key) puts the service in the foreground with its notice. */
    @Test
    public void startWhoseJobAsksForTheForegroundShowsTheServicesNotice() throws Exception {
        // As the activation leaves it.
        ServiceContainer.getInstance().getPlatformManager().getComponentToggler().setComponentEnabled(false, EMADeviceAdminService.class);
        EMAService service = Robolectric.buildService(EMAService.class).create().get();

        service.onStartCommand(JobIntentFactory.buildIntent(new JobRequest(JobType.START_SERVICE_FOREGROUND_JOB), app), 0, 1);

        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(service).getLastForegroundNotification() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundClientsPasswordRequestRunsThePasswordJobAndGetsItsResult() throws Exception {
        EMAService service = Robolectric.buildService(EMAService.class).create().get();
        IEMAService binder = IEMAService.Stub.asInterface(service.onBind(new Intent()));

        // The answer comes on the main looper, so the request is made from another thread.
        Bundle result = answerOf(() -> binder.verifyPassword("Secret-123".toCharArray(), null));
        // The job ran (not skipped: -2, not timed out: -1) and passed back the platform's refusal
        // to apply a device password without its reset token.
        assertEquals(ErrorCode.ERROR_IT_COMMAND_FAILS.getValue(), result.getInt("PersonalResultCode"));
        assertEquals("Password cannot be applied", result.getString("EMAErrorDescription"));
    }

    @Test
    public void boundClientsTokenClearRunsTheClearTokenJobOnThisSidesPolicy() throws Exception {
        activatedFullControl();
        IEMAService binder = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));

        Bundle result = answerOf(() -> binder.clearResetPasswordToken());

        // The job ran on this side's policy (not skipped: -2) and passed back its answer; Robolectric's
        // device policy service holds no token to clear.
        assertEquals(0, result.getInt("PersonalResultCode"));
        assertTrue(result.containsKey("SUCCESS"));
    }

    @Test
    public void boundClientsTokenCheckAnswersWhetherThisSidesResetTokenIsActive() throws Exception {
        activatedFullControl();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = deviceOwner(dpm);
        dpm.setResetPasswordToken(admin, new byte[32]);
        shadowOf(dpm).activateResetToken(admin);
        IEMAService binder = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));

        Bundle result = answerOf(() -> binder.getDeviceId());

        // The work side reads SUCCESS as "the personal side holds an active reset password token".
        assertEquals(0, result.getInt("PersonalResultCode"));
        assertTrue(result.getBoolean("SUCCESS"));
    }

    @Test
    public void boundClientsTokenRequestSetsARandomResetTokenOnThisSide() throws Exception {
        activatedFullControl();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = deviceOwner(dpm);
        IEMAService binder = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));
        Bundle result = answerOf(() -> binder.getStatus());

        assertEquals(0, result.getInt("PersonalResultCode"));
        assertTrue(result.getBoolean("SUCCESS"));
        assertNotNull(result.getByteArray("PASSWORD_RESET_TOKEN"));
        // The token now active on this side is the generated random key, not 32 zero bytes that
        // anyone could present to reset the device password.
        assertThrows(IllegalStateException.class, () -> dpm.resetPasswordWithToken(admin, "Guess-123", new byte[32], 0));
    }

    @Test
    public void boundClientsTokenRequestWithoutTheKeyStoreIsRefusedWithoutAToken() throws Exception {
        activatedFullControl();
        deviceOwner(app.getSystemService(DevicePolicyManager.class));
        IEMAService binder = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));
        // The database is open (its passphrase is sealed by the key store); then the AndroidKeyStore is gone.
        ServiceContainer.getInstance().getDb().getProfile(DbEnum.SECRET_DATA);
        java.security.Security.removeProvider("AndroidKeyStore");

        // Without the key store the new token cannot be encrypted for the work side.
        Bundle result = answerOf(() -> binder.getStatus());

        assertEquals(0, result.getInt("PersonalResultCode"));
        assertTrue(result.containsKey("SUCCESS"));
        assertFalse(result.getBoolean("SUCCESS"));
        assertNull(result.getByteArray("PASSWORD_RESET_TOKEN"));
    }

    /** The work side hands this side its OS update window: the personal restriction job sets it on this side's policy. */
    @Test
    public void boundClientsRestrictionsWindowSetsThisSidesUpdatePolicy() throws Exception {
        activatedFullControl();
        IEMAService binder = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));
        FreezePeriodsDTO freeze = new FreezePeriodsDTO();
        freeze.setStartMonth(11);
        freeze.setStartDay(20);
        freeze.setEndMonth(12);
        freeze.setEndDay(31);

        // Rule 1 is the windowed install, bounds in minutes past midnight, as SrRestrictionsManager passes them.
        Bundle result = answerOf(() -> binder.setRestrictionsWindow(1, 120, 300, new ArrayList<>(Collections.singletonList(freeze))));

        assertEquals(0, result.getInt("PersonalResultCode"));
        SystemUpdatePolicy policy = app.getSystemService(DevicePolicyManager.class).getSystemUpdatePolicy();
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_WINDOWED, policy.getPolicyType());
        assertEquals(120, policy.getInstallWindowStart());
        assertEquals(300, policy.getInstallWindowEnd());
        assertEquals(MonthDay.of(11, 20), policy.getFreezePeriods().get(0).getStart());
    }

    /** The EULA screen's accept goes through the bound service: the save job stores it and answers the screen. */
    @Test
    public void boundClientsEulaAcceptanceIsStoredAndAnswered() throws Exception {
        IEMAService binder = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));
        Bundle value = new Bundle();
        value.putParcelable("value", new EulaAcceptanceData(true));
        PersonalResultReceiver receiver = new PersonalResultReceiver(10000L);

        Bundle answer = answerOf(() -> {
            binder.saveState(StateKey.EULA_ACCEPTANCE.name(), value, receiver);
            return receiver.awaitResult();
        });

        assertEquals(0, answer.getInt("PersonalResultCode"));
        EULAProfile eula = ServiceContainer.getInstance().getDb().getProfileByType(DbEnum.EULA);
        assertTrue(eula.getIsAccepted());
    }

    /** The BB2FA screen's confirm goes through the bound service: the request's strings and the answer reach the server. */
    @Test
    public void boundClientsBb2faConfirmIsSubmittedToTheServer() throws Exception {
        List<String> bodies = new java.util.concurrent.CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/", exchange -> {
            bodies.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Db db = ServiceContainer.getInstance().getDb();
            DirectBootProfile profile = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
            profile.setToken("device-token");
            profile.setManagementServerUrls(Collections.singletonList("http://"
                    + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/tenant"));
            db.saveProfile(profile);
            IEMAService binder = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));
            // The notification's extras as BB2faAuthActivity holds them; "to" is a string there too.
            Bundle data = new Bundle();
            data.putString("tid", "txn-7");
            data.putString("to", "60");
            PersonalResultReceiver receiver = new PersonalResultReceiver(10000L);

            Bundle answer = answerOf(() -> {
                binder.sendMessage(data, "1", receiver);
                return receiver.awaitResult();
            });

            assertEquals(0, answer.getInt("RESULT"));
            assertEquals(1, bodies.size());
            // Each string becomes one submitted item, the user's answer under "result".
            String body = bodies.get(0);
            assertTrue(body, body.startsWith("/tenant/mdm/items/submit "));
            assertTrue(body, body.matches("(?s).*<itemId>tid</itemId>\\s*<stringValue>\\s*<value>txn-7</value>.*"));
            assertTrue(body, body.matches("(?s).*<itemId>result</itemId>\\s*<stringValue>\\s*<value>1</value>.*"));
        } finally {
            server.stop(0);
        }
    }

    /** Makes the client's admin receiver the device owner. */
    private ComponentName deviceOwner(DevicePolicyManager dpm) {
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        return admin;
    }

    @Test
    public void boundClientsPasswordEnforcementRunsTheQualityJobWhichAsksForANewPassword() throws Exception {
        CompletableFuture<Bundle> answer = accessStateAskedInTheForeground();
        Intent prompt = null;
        long end = System.currentTimeMillis() + 10000;
        while (!answer.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            prompt = started != null ? started : prompt;
            if (prompt != null) {
                // The user completes the password change the job waits for.
                PasswordChangeWaiter.setPasswordChangeResult(true);
            }
            Thread.sleep(20);
        }

        // The device password falls short, so the job asks for a new one on this side's password.
        assertNotNull("no password prompt", prompt);
        assertEquals(PasswordChangeActivity.class.getName(), prompt.getComponent().getClassName());
        assertFalse(prompt.getBooleanExtra("isParentProfilePassword", true));
        assertEquals(0, answer.get(1, TimeUnit.SECONDS).getInt("PersonalResultCode"));
    }

    /** A bound client's access state request (enforcing the password) on the activated personal side, shown in the foreground. */
    private CompletableFuture<Bundle> accessStateAskedInTheForeground() {
        activatedFullControl();
        ServiceContainer.getInstance().getPlatformManager().getActivityLauncher().setForeground(true);
        IEMAService binder = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));
        return CompletableFuture.supplyAsync(() -> {
            try {
                return binder.getAccessState(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A password prompt the user cancels while the password still falls short is shown again. */
    @Test
    public void aCancelledPasswordPromptIsShownAgainWhileThePasswordFallsShort() throws Exception {
        CompletableFuture<Bundle> answer = accessStateAskedInTheForeground();
        int prompts = 0;
        long end = System.currentTimeMillis() + 10000;
        while (!answer.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            prompts += shadowOf(app).getNextStartedActivity() != null ? 1 : 0;
            if (prompts > 0) {
                // The user cancels the first prompt and completes the next one.
                PasswordChangeWaiter.setPasswordChangeResult(prompts > 1);
            }
            Thread.sleep(20);
        }

        assertTrue(answer.isDone());
        assertTrue("the prompt was not shown again", prompts > 1);
    }

    /** What the notice the job posts opens, once the job has run (null after ten seconds without one). */
    private static Intent noticeOpening(NotificationManager notifications) throws InterruptedException {
        Intent opened = null;
        long end = System.currentTimeMillis() + 10000;
        while (opened == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                opened = shadowOf(notification.contentIntent).getSavedIntent();
            }
            Thread.sleep(20);
        }
        return opened;
    }

    @Test
    public void boundClientsCredentialsRequestRunsTheJobThatPostsTheConfirmCredentialsNotice() throws Exception {
        activatedFullControl();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannels(notifications, "General", "Low", "High");
        IEMAService binder = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));

        binder.wipeData();

        Intent opened = noticeOpening(notifications);
        assertNotNull("no confirm credentials notice", opened);
        assertEquals(ConfirmCredentialsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("AFW_FULL_CONTROL", opened.getStringExtra("activationType"));
    }

    @Test
    public void boundClientsPasswordComplianceRequestPostsTheNoticeWithTheServersText() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannels(notifications, "General", "Low", "High");
        IEMAService binder = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));

        binder.deleteProfile("Use at least 8 characters");

        Intent opened = noticeOpening(notifications);
        assertNotNull("no password compliance notice", opened);
        assertEquals(ComplianceFakeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("PASSWORD", opened.getStringExtra("COMPLIANCE_TYPE"));
        assertEquals("Use at least 8 characters", opened.getStringExtra("NOTIFICATION_MESSAGE"));
    }

    @Test
    public void withNoticesOffThePasswordComplianceRequestOpensTheComplianceScreenInTheForeground() throws Exception {
        // The user has turned the client's notice channels off, and the client is in the foreground.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (android.app.NotificationChannel channel : notifications.getNotificationChannels()) {
            channel.setImportance(NotificationManager.IMPORTANCE_NONE);
            notifications.createNotificationChannel(channel);
        }
        ServiceContainer.getInstance().getPlatformManager().getActivityLauncher().setForeground(true);
        IEMAService binder = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));

        binder.deleteProfile("Use at least 8 characters");

        Intent opened = null;
        for (long end = System.currentTimeMillis() + 10000; opened == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no compliance screen opened", opened);
        assertEquals(ComplianceFakeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Use at least 8 characters", opened.getStringExtra("NOTIFICATION_MESSAGE"));
    }

    @Test
    public void boundClientsOtpRequestAnswersTheCodeOfTheCurrentThirtySecondStep() throws Exception {
        Db db = ServiceContainer.getInstance().getDb();
        Bb2faProfile bb2fa = db.getOrCreateProfile("2FA", DbEnum.BB2FA);
        bb2fa.loadConfigItems(Collections.singletonList(BDMIUtils.createConfigItem("otp.device.pwdlength", "8")),
                Collections.singletonList("otp.device.pwdlength"));
        db.saveProfile(bb2fa);
        // The seed as provisionOtpSeed stores it after the server's seed answer.
        byte[] seed = "1234567890123456789012345678901234567890123456789012345678901234".getBytes(StandardCharsets.US_ASCII);
        long step = System.currentTimeMillis() / 30000;
        Bundle otp = otpAnswerWithSeed(seed);

        assertTrue(otp.getBoolean("SEED_EXISTS"));
        // The code of the 30-second step since the epoch (or of the next one, if the step turned meanwhile).
        String code = otp.getString("OTP");
        assertTrue(code, code.equals(OtpGenerator.generateOtp(seed, step, 8, "HmacSHA512"))
                || code.equals(OtpGenerator.generateOtp(seed, step + 1, 8, "HmacSHA512")));
    }

    /** A BB2FA profile whose seed never came answers the bound client that no seed exists, with no code. */
    @Test
    public void boundClientsOtpRequestWithoutAStoredSeedAnswersThatNoSeedExists() throws Exception {
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.getOrCreateProfile("2FA", DbEnum.BB2FA));
        Bundle otp = otpAnswerWithSeed(null);

        assertFalse(otp.getBoolean("SEED_EXISTS", true));
        assertFalse(otp.containsKey("OTP"));
    }

    /** What the bound client's connect answers, with this OTP seed stored (none if null) in the credential store. */
    private Bundle otpAnswerWithSeed(byte[] seed) throws Exception {
        IEMAService binder = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));
        if (seed != null) {
            ServiceContainer.getInstance().getPlatformManager().getCredentialStore()
                    .setPassword("Bb2faOTPTokenSeed", new SecureCharValue(seed));
        }
        return answerOf(() -> {
            CompletableFuture<Bundle> answer = new CompletableFuture<>();
            binder.connect(new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    answer.complete(resultData);
                }
            });
            return answer.get(10, TimeUnit.SECONDS);
        });
    }

    @Test
    public void activatedClientsServiceGoesToTheForegroundWhenCreated() {
        ActivationChecker.getInstance().setActivated(true);
        // Activation turns the device admin service off.
        ServiceContainer.getInstance().getPlatformManager().getComponentToggler().setComponentEnabled(false, EMADeviceAdminService.class);

        EMAService service = Robolectric.buildService(EMAService.class).create().get();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void connectorLetsGoOfAServiceThePlatformDisconnects() {
        EmaServiceConnector connector = EmaServiceConnector.create(app);
        connector.connect(service -> { });
        shadowOf(Looper.getMainLooper()).idle();
        List<android.content.ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        int unbound = shadowOf(app).getUnboundServiceConnections().size();

        // The platform reports the service's process gone (the connector's connection is the latest one).
        bound.get(bound.size() - 1).onServiceDisconnected(new ComponentName(app, EMAService.class));

        assertFalse(connector.isConnected());
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void connectorHandsTheBoundServiceToItsCallbackUntilDisconnected() {
        IEMAService[] connected = new IEMAService[1];
        EmaServiceConnector connector = EmaServiceConnector.create(app);
        int unbound = shadowOf(app).getUnboundServiceConnections().size();

        connector.connect(service -> connected[0] = service);
        shadowOf(Looper.getMainLooper()).idle();
        // The binder the platform handed over is EMAService's own (the host created the service for the bind).
        assertSame(EMAService.class, connected[0].asBinder().getClass().getEnclosingClass());
        assertTrue(connector.isConnected());

        connector.disconnect();
        assertFalse(connector.isConnected());
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void deviceAdminServiceKeepsEmaServiceBoundWhileItRuns() {
        shadowOf(Looper.getMainLooper()).idle();
        int bound = shadowOf(app).getBoundServiceConnections().size();
        int unbound = shadowOf(app).getUnboundServiceConnections().size();

        ServiceController<EMADeviceAdminService> admin = Robolectric.buildService(EMADeviceAdminService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());

        admin.destroy();
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
