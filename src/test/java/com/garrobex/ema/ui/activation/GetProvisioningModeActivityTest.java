package com.garrobex.ema.ui.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.ui.ActivationPauseActivity;
import com.garrobex.ema.ui.DebugOptionsActivity;
import com.garrobex.ema.ui.EULAActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentLoginPasswordActivity;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The provisioning-mode screen picks the next step from what it has collected: a server alone asks for the
 * login, and the login with its password starts the activation with everything collected.
 */
@RunWith(RobolectricTestRunner.class)
public class GetProvisioningModeActivityTest {

    @Test
    public void serverThenLoginLeadToTheActivation() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, GetProvisioningModeActivity.class).putExtra("Server", "mdm.example.test");
        GetProvisioningModeActivity activity = Robolectric.buildActivity(GetProvisioningModeActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Intent login = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EnrollmentLoginPasswordActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("mdm.example.test", login.getStringExtra("Server"));

        shadow.receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("Login", "alice")
                .putExtra("Password", new SecureCharValue("secret".toCharArray())));
        shadowOf(Looper.getMainLooper()).idle();
        Intent activation = shadow.getNextStartedActivityForResult().intent;
        assertEquals(InitialPhaseEnrollmentPendingActivity.class.getName(), activation.getComponent().getClassName());
        assertEquals("alice", activation.getStringExtra("Login"));
        assertEquals("alice", activation.getStringExtra("DiscoveryEmail"));

        // an activation refused for the password asks for the login again
        shadow.receiveResult(activation, Activity.RESULT_CANCELED, new Intent().putExtra("ERROR_CODE", ErrorCode.ERROR_BAD_USERNAME_OR_PASSWORD.getValue()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EnrollmentLoginPasswordActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("mdm.example.test", again.getStringExtra("Server"));
        assertFalse(activity.isFinishing());
    }

    /** Seven logo taps open the debug screen and hold the flow until it returns; then the login is asked for. */
    @Test
    public void sevenLogoTapsHoldTheFlowUnderTheDebugScreen() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GetProvisioningModeActivity.class).putExtra("Server", "mdm.example.test");
        GetProvisioningModeActivity activity = Robolectric.buildActivity(GetProvisioningModeActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        for (int tap = 0; tap < 7; tap++) {
            activity.findViewById(R.id.image_blackberry_logo).performClick();
        }
        Intent debug = shadow.getNextStartedActivityForResult().intent;
        assertEquals(DebugOptionsActivity.class.getName(), debug.getComponent().getClassName());
        assertFalse(debug.getBooleanExtra("activated", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadow.getNextStartedActivityForResult());

        shadow.receiveResult(debug, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EnrollmentLoginPasswordActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("mdm.example.test", login.getStringExtra("Server"));
    }

    @Test
    public void cancelledLoginCancelsTheProvisioning() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GetProvisioningModeActivity.class).putExtra("Server", "mdm.example.test");
        GetProvisioningModeActivity activity = Robolectric.buildActivity(GetProvisioningModeActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
    }

    /** A zero-touch admin extras bundle brings the server and credentials: the licence, the requested pause, then the activation. */
    @Test
    public void zeroTouchAdminExtrasLeadToTheLicenceThePauseAndTheActivation() {
        PersistableBundle admin = new PersistableBundle();
        admin.putString("URL", "uem.example.test");
        admin.putString("stc", "site-token");
        admin.putString("CACFPrint", "AB:CD");
        admin.putString("Username", "bob");
        admin.putString("password", "secret");
        admin.putBoolean("PA", true);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GetProvisioningModeActivity.class)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, admin);
        ShadowActivity shadow = shadowOf(Robolectric.buildActivity(GetProvisioningModeActivity.class, start).setup().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Intent licence = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EULAActivity.class.getName(), licence.getComponent().getClassName());
        assertEquals("uem.example.test", licence.getStringExtra("Server"));
        assertEquals("bob", licence.getStringExtra("Login"));
        shadow.receiveResult(licence, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        Intent pause = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ActivationPauseActivity.class.getName(), pause.getComponent().getClassName());
        shadow.receiveResult(pause, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        Intent activation = shadow.getNextStartedActivityForResult().intent;
        assertEquals(InitialPhaseEnrollmentPendingActivity.class.getName(), activation.getComponent().getClassName());
        assertTrue(activation.getBooleanExtra("zeroTouchEnrollment", false));
    }
}
