package compliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.UserManager;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.ui.policy.PasswordChangeActivity;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CompletableFuture;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import app.device2.NotificationHelper;
import password.PasswordChangeWaiter;
import state.ActivationState;

/**
 * A fully managed device with a work profile on Android 10 or lower and no Knox licence: the personal side's password
 * notice is shown by its compliance notification job.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordComplianceHandlerTest {

    private Application app;
    private int sdk;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        profile.setManagementType("AFW_FULL_CONTROL");
        profile.setPlatformActivated(true);
        db.saveProfile(profile);
        // The platform takes its management type at creation: the container is made anew, as after an activation.
        ServiceContainer.reinitialize();
        // The personal side runs its jobs once its own activation screen is turned off.
        ServiceContainer.getInstance().getPlatformManager().disablePersonalCsrActivity();
        sdk = Build.VERSION.SDK_INT;
    }

    @After
    public void tearDown() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ActivationChecker.getInstance().setContext(null);
        ContainerReset.reset();
    }

    /** The work side's handler, reaching the personal side through its bound service, with the device password short of the policy. */
    private PasswordComplianceHandler personalViolation() {
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).addProfile(0, 0, "Owner", 0);
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).addProfile(0, 10, "Work", 0);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        IEMAService personal = IEMAService.Stub.asInterface(Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));
        ServiceContainer container = ServiceContainer.getInstance();
        PasswordComplianceHandler handler = new PasswordComplianceHandler(container.getMdmFactory(), container.getDb(),
                container.getNotificationHelper(), container.getPlatformManager(), new DeviceAdminServiceBinder(app) {
                    @Override
                    public synchronized IEMAService getService() {
                        return personal;
                    }
                });
        handler.setDefaultRule();
        handler.scope = EnforcementScope.DEVICE;
        return handler;
    }

    @Test
    public void personalPasswordNoticeIsShownByTheComplianceNotificationJob() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannels(notifications, "General", "Low", "High");

        personalViolation().enforceOrPrompt();

        String shown = null;
        long end = System.currentTimeMillis() + 10000;
        while (shown == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                shown = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("NOTIFICATION_MESSAGE");
            }
            Thread.sleep(20);
        }
        assertEquals(app.getString(R.string.compliance_password_prompt), shown);
    }

    @Test
    public void workPasswordNoticeIsShownByTheWorkSideItself() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannels(notifications, "General", "Low", "High");
        PasswordComplianceHandler handler = personalViolation();
        // Only the work password is short of the policy: the notice needs no personal side.
        handler.scope = EnforcementScope.WORKSPACE;

        handler.enforceOrPrompt();
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.compliance_password_workspace_prompt),
                shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("NOTIFICATION_MESSAGE"));
    }

    /** Full control with a Knox licence enforces the personal password through the platform, once while a violation stands. */
    @Test
    public void fullControlWithAKnoxLicenceAsksForThePersonalPasswordOnlyOnceAViolation() throws Exception {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        // The licence type the server's supplemental enrolment sent.
        profile.setKnoxLicenseType(KnoxLicenseKeyType.premium);
        db.saveProfile(profile);
        // The platform takes the licence type at creation: the container is made anew, as after that enrolment.
        ServiceContainer.reinitialize();
        PasswordComplianceHandler handler = personalViolation();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ServiceContainer.getInstance().getPlatformManager().getActivityLauncher().setForeground(true);
        ShadowDevicePolicyManager policy = shadowOf(app.getSystemService(DevicePolicyManager.class));

        CompletableFuture<Void> checks = CompletableFuture.runAsync(() -> {
            handler.enforceOrPrompt();
            // The password falls short again while the same violation stands.
            policy.setActivePasswordSufficient(false);
            handler.enforceOrPrompt();
        });
        int prompts = 0;
        long end = System.currentTimeMillis() + 10000;
        while (!checks.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && PasswordChangeActivity.class.getName().equals(started.getComponent().getClassName())) {
                prompts++;
                // The user sets a password that meets the policy.
                policy.setActivePasswordSufficient(true);
            }
            if (prompts > 0) {
                // Answered until the checks end: the waiter may not wait yet when the prompt starts.
                PasswordChangeWaiter.setPasswordChangeResult(true);
            }
            Thread.sleep(20);
        }

        assertTrue(checks.isDone());
        assertEquals(1, prompts);
    }
}
