package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.ResultReceiver;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.brarovia.mobilefusion.client.R;
import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.ui.enrollment.EnrollmentEmailActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentLoginPasswordActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentPendingActivity;
import com.garrobex.ema.uiservicecontract.SplashScreenStateData;
import com.garrobex.emalib.util.SecureCharValue;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.device2.ActivationChecker;
import state.ActivationState;

/** The launcher screen routes on the splash state that the service delivers. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private static SplashScreenStateData state(ActivationState status, String message, boolean obsolete) {
        return new SplashScreenStateData(status, message, false, 0, false, false, false, false, false,
                false, false, false, false, false, null, null, obsolete, null, null, null, null);
    }

    /** The screen started by this intent (none if null), once the state is delivered as the service would, with preactivation already applied. */
    private static SplashScreenActivity shownWith(Intent launch, SplashScreenStateData data) {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        SplashScreenViewModel viewModel = new ViewModelProvider(activity).get(SplashScreenViewModel.class);
        viewModel.setReady(true);
        ((MutableLiveData<AsyncResult<SplashScreenStateData>>) viewModel.getStateLiveData()).setValue(new AsyncResult<>(data));
        return activity;
    }

    /** Delivers the state as the service would, with preactivation already applied, and returns the next screen. */
    private static String routeFor(SplashScreenStateData data) {
        Intent next = shadowOf(shownWith(null, data)).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @After
    public void tearDown() {
        ActivationChecker.getInstance().setContext(null);
    }

    @Test
    public void notActivatedDeviceOpensEmailEnrollment() {
        assertEquals(EnrollmentEmailActivity.class.getName(), routeFor(state(ActivationState.NOT_ACTIVATED, null, false)));
    }

    /** Result 10 from the email enrollment (a cancel after a QR scan) keeps the client; leaving it otherwise closes the client. */
    @Test
    public void leavingTheEmailEnrollmentClosesTheClient() {
        SplashScreenActivity activity = shownWith(null, state(ActivationState.NOT_ACTIVATED, null, false));
        Intent email = shadowOf(activity).getNextStartedActivity();

        shadowOf(activity).receiveResult(email, 10, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(email, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    /**
     * Seven taps on the logo open the debug screen, counting down from the fourth; coming back from it with debug
     * logging switched on (result 10) keeps the splash screen.
     */
    @Test
    public void sevenLogoTapsOpenTheDebugScreenWhoseReturnKeepsTheSplash() {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        for (int tap = 1; tap <= 6; tap++) {
            activity.findViewById(R.id.image_blackberry_logo).performClick();
        }
        assertEquals(activity.getResources().getQuantityString(R.plurals.debugLoggingTapsRemaining, 1, 1),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.image_blackberry_logo).performClick();

        Intent debug = shadowOf(activity).getNextStartedActivity();
        assertEquals(DebugOptionsActivity.class.getName(), debug.getComponent().getClassName());
        assertFalse(debug.getBooleanExtra("activated", true));
        shadowOf(activity).receiveResult(debug, 10, null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void activatedDeviceOpensHome() {
        assertEquals(HomeActivity.class.getName(), routeFor(state(ActivationState.ACTIVATED, null, false)));
    }

    @Test
    public void obsoleteClientIsSentToUpgradeBeforeEnrollment() {
        assertEquals(ObsoleteUpgradeActivity.class.getName(), routeFor(state(ActivationState.NOT_ACTIVATED, null, true)));
    }

    /** A state whose personal side's DPC still needs activation opens that screen once and closes the splash. */
    @Test
    public void personalDpcActivationOpensItsScreenOnce() {
        SplashScreenActivity activity = shownWith(null, new SplashScreenStateData(ActivationState.NOT_ACTIVATED, null, false, 0,
                false, false, false, false, false, false, false, true, false, false, null, null, false, null, null, null, null));
        assertEquals(PersonalDPCActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    /**
     * The work profile's client, started by the platform once it has provisioned the profile, with the admin extras
     * the personal side handed to the provisioning: it goes on to the workspace activation with them.
     */
    @Test
    public void provisionedWorkProfileGoesOnToTheWorkspaceActivation() {
        PersistableBundle adminExtras = new PersistableBundle();
        adminExtras.putString("management_type", "AFW_USER_PRIVACY");
        adminExtras.putBoolean("migrate_database", true);
        adminExtras.putStringArray("ManagementURLPool", new String[]{"https://uem.example/tenant"});
        Intent provisioned = new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
        // As the Application's start has it.
        ActivationChecker.getInstance().setContext(RuntimeEnvironment.getApplication());
        ResolveInfo started = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(provisioned, 0);
        assertEquals(SplashScreenActivity.class.getName(), started.activityInfo.name);

        SplashScreenActivity activity = shownWith(provisioned, state(ActivationState.NOT_ACTIVATED, null, false));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnrollmentPendingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AFW_USER_PRIVACY", next.getStringExtra("management_type"));
        assertEquals("https://uem.example/tenant", next.getStringExtra("Server"));

        // an activation that fails there (result 9, the work profile removed) closes the client
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(next, 9, null);
        assertTrue(activity.isFinishing());
    }

    /** The service refuses the preactivation: once the wait for it ends, an error is shown and OK closes the screen. */
    @Test
    public void failedPreactivationShowsAnErrorOnceTheWaitEnds() {
        Application app = RuntimeEnvironment.getApplication();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("clearCache")) {
                        ((ResultReceiver) args[0]).send(com.garrobex.emalib.util.ErrorCode.ERROR_INTERNAL.getValue(), new Bundle());
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        SplashScreenViewModel viewModel = new ViewModelProvider(activity).get(SplashScreenViewModel.class);
        ((MutableLiveData<AsyncResult<SplashScreenStateData>>) viewModel.getStateLiveData())
                .setValue(new AsyncResult<>(state(ActivationState.NOT_ACTIVATED, null, false)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ERROR_UNKNOWN), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedStateKeepsTheSplashScreen() {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        SplashScreenViewModel viewModel = new ViewModelProvider(activity).get(SplashScreenViewModel.class);
        ((MutableLiveData<AsyncResult<SplashScreenStateData>>) viewModel.getStateLiveData())
                .setValue(new AsyncResult<>(com.garrobex.emalib.util.ErrorCode.ERROR_UNEXPECTED_INTERNAL, "no service"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** As device owner, the client (no activated state known) allows itself, Knox and the system UI in lock task, then locks its task. */
    @Test
    public void deviceOwnerLocksTheTaskUntilActivation() {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, ClientDeviceAdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);

        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(List.of(app.getPackageName(), "com.samsung.android.knox.containercore", "com.samsung.klmsagent",
                "com.android.systemui"), List.of(dpm.getLockTaskPackages(admin)));
        assertFalse(shadowOf(activity).isLockTask());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(shadowOf(activity).isLockTask());
    }

    /**
     * Zero-touch: the platform starts the provisioned client with the admin extras holding the site URL, token,
     * certificate print and the tenant's credentials; its licence accepted, the pending screen activates with them.
     * When the pending screen answers that enrolment is skipped (6), the client ends with RESULT_OK.
     */
    @Test
    public void zeroTouchCredentialsGoStraightToTheActivation() {
        PersistableBundle adminExtras = new PersistableBundle();
        adminExtras.putString("URL", "https://uem.example.com");
        adminExtras.putString("stc", "site-token");
        adminExtras.putString("CACFPrint", "AB:CD");
        adminExtras.putString("Username", "jdoe");
        adminExtras.putString("password", "secret");
        Intent provisioned = new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
        SplashScreenStateData eulaAccepted = new SplashScreenStateData(ActivationState.NOT_ACTIVATED, null, true, 0, false,
                false, false, false, false, false, false, false, false, false, null, null, false, null, null, null, null);

        SplashScreenActivity activity = shownWith(provisioned, eulaAccepted);
        Intent next = shadowOf(activity).getNextStartedActivity();

        assertEquals(EnrollmentPendingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("zeroTouchEnrollment", false));
        assertEquals("https://uem.example.com", next.getStringExtra("Server"));
        assertEquals("jdoe", next.getStringExtra("Login"));
        assertEquals("site-token", next.getStringExtra("stc"));
        assertEquals("AB:CD", next.getStringExtra("CACFPrint"));
        assertTrue(next.hasExtra("Password"));
        shadowOf(activity).receiveResult(next, 6, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * Knox's bulk enrolment without a password (as BulkEnrollmentHandler starts it), its licence accepted: the login
     * screen is asked for the bulk user's password. Started again with the password (clear-top) while that splash
     * screen is shown, the pending screen activates with the bulk user's credentials.
     */
    @Test
    public void bulkEnrollmentWithAPasswordReachingTheShownSplashGoesToTheActivation() {
        SplashScreenStateData bulk = new SplashScreenStateData(ActivationState.NOT_ACTIVATED, null, true, 0, false, false,
                true, false, false, false, false, false, false, false, "https://uem.example.com", "jdoe", false, null, null, null, null);
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent().putExtra("isBulkEnrollment", true).putExtra("bulkUsername", "jdoe")
                        .putExtra("Server", "https://uem.example.com")).setup();
        SplashScreenViewModel viewModel = new ViewModelProvider(controller.get()).get(SplashScreenViewModel.class);
        viewModel.setReady(true);
        ((MutableLiveData<AsyncResult<SplashScreenStateData>>) viewModel.getStateLiveData()).setValue(new AsyncResult<>(bulk));
        Intent login = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(EnrollmentLoginPasswordActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("jdoe", login.getStringExtra("bulkUsername"));
        assertEquals("https://uem.example.com", login.getStringExtra("Server"));
        assertTrue(login.getBooleanExtra("isBulkEnrollment", false));

        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)
                .putExtra("Password", new SecureCharValue("secret"))
                .putExtra("Login", "jdoe")
                .putExtra("Server", "https://uem.example.com")
                .putExtra("isBulkEnrollment", true));

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(EnrollmentPendingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("jdoe", next.getStringExtra("Login"));
        assertEquals("https://uem.example.com", next.getStringExtra("Server"));
        assertTrue(next.getBooleanExtra("isBulkEnrollment", false));
    }
}
