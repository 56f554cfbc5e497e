package com.garrobex.ema.ui.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.uiservicecontract.EnrollmentPendingStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import app.ContainerReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The enrollment progress screen over a bound service that answers storeData as EMAService does: the
 * activation gets the screen's extras, and an enrollment of type 2 (the server asks for another email)
 * returns result 4 with the discovery email. A finished activation with kiosk mode active returns
 * result 8, which the splash screen handles as kiosk mode. A refused activation (the program's EMAService's
 * activation job, with no management server at the address) shows its error, and OK returns result 5 with the
 * server to edit. The other answers still come from a bound proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentPendingActivityTest {

    private ActivityController<EnrollmentPendingActivity> controller;
    private int replyCode;
    private final List<Object> unmanaged = new ArrayList<>();
    private final List<String> csrResponses = new ArrayList<>();
    private final List<Object> unlocks = new ArrayList<>();
    private final Bundle extras = new Bundle();

    @After
    public void destroyActivity() {
        // The screen keeps a process-wide running flag until it is destroyed.
        controller.destroy();
        ContainerReset.reset();
    }

    private EnrollmentPendingActivity enroll(EnrollmentPendingStateData state, List<String> servers) {
        Application app = RuntimeEnvironment.getApplication();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("storeData")) {
                        servers.add(((Bundle) args[0]).getString("Server"));
                        csrResponses.add(((Bundle) args[0]).getString("csr.response.key"));
                        Bundle reply = new Bundle();
                        reply.putParcelable("enrollmentStateData", state);
                        ((ResultReceiver) args[1]).send(replyCode, reply);
                    } else if (method.getName().equals("unlock")) {
                        unlocks.add(args[0]);
                    } else if (method.getName().equals("setMode")) {
                        unmanaged.add(args[0]);
                    } else if (method.getName().equals("deleteItem") || method.getName().equals("sendCsrForPo")) {
                        // the work profile prepares the request for its token; the personal side has it signed
                        Bundle reply = new Bundle();
                        reply.putString(method.getName().equals("deleteItem") ? "csr.request.key" : "csr.response.key",
                                (method.getName().equals("deleteItem") ? "csr-for-" : "signed:") + args[0]);
                        ((ResultReceiver) args[1]).send(0, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);

        Intent intent = new Intent(app, EnrollmentPendingActivity.class)
                .putExtra("Server", "uem.example.test").putExtra("DiscoveryEmail", "alice@example.test").putExtras(extras);
        controller = Robolectric.buildActivity(EnrollmentPendingActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void activationGetsTheExtrasAndTypeTwoAsksForAnotherEmail() {
        List<String> servers = new ArrayList<>();
        EnrollmentPendingStateData state = new EnrollmentPendingStateData();
        state.setProgress(2);
        EnrollmentPendingActivity activity = enroll(state, servers);

        assertEquals(List.of("uem.example.test"), servers);
        assertTrue(activity.isFinishing());
        assertEquals(4, shadowOf(activity).getResultCode());
        assertEquals("alice@example.test", shadowOf(activity).getResultIntent().getStringExtra("DiscoveryEmail"));
    }

    @Test
    public void activationWithKioskModeActiveReturnsTheKioskResult() {
        EnrollmentPendingStateData state = new EnrollmentPendingStateData();
        state.setKioskActive(true);
        EnrollmentPendingActivity activity = enroll(state, new ArrayList<>());

        assertTrue(activity.isFinishing());
        assertEquals(8, shadowOf(activity).getResultCode());
    }

    /** EMAService's activation job is refused: no management server answers at the address given. */
    @Test
    public void refusedActivationShowsTheErrorAndOkReturnsTheServerToEdit() throws Exception {
        ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        String server = "bcp://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + free.getLocalPort() + "/tenant";
        free.close();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, EnrollmentPendingActivity.class).putExtra("Server", server)
                .putExtra("Login", "user@example.com").putExtra("Password", new SecureCharValue("secret1"));
        controller = Robolectric.buildActivity(EnrollmentPendingActivity.class, intent).setup();
        EnrollmentPendingActivity activity = controller.get();
        // The service's answer is posted to the main looper once its activation job has it: the error dialog opens.
        for (long end = System.currentTimeMillis() + 20000; !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null)
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(5, shadowOf(activity).getResultCode());
        assertEquals(server, shadowOf(activity).getResultIntent().getStringExtra("Server"));
    }

    /** A work profile that fails the compliance check is unmanaged (removed) once the error is read, and result 9 closes the client. */
    @Test
    public void aComplianceRefusalInTheWorkProfileRemovesItAndReturnsNine() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setProfileOwner(
                new ComponentName(app, "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        replyCode = ErrorCode.ERROR_COMPLIANCE_JAIL_BROKEN.getValue();
        EnrollmentPendingActivity activity = enroll(new EnrollmentPendingStateData(), new ArrayList<>());
        assertTrue(unmanaged.isEmpty());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(9, shadowOf(activity).getResultCode());
        assertEquals(List.of(false), unmanaged);
    }

    /**
     * A work profile told to send its CSR has the request prepared for its token, hands it to the personal side's
     * CSR screen (the action the manifest gives that screen) and starts the activation with the signed response.
     */
    @Test
    public void profileOwnerCsrIsSignedOnThePersonalSideBeforeTheActivation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setProfileOwner(
                new ComponentName(app, "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        extras.putBoolean("shouldSendCsrFromPO", true);
        extras.putString("token", "t-1");
        EnrollmentPendingActivity activity = enroll(new EnrollmentPendingStateData(), new ArrayList<>());
        assertTrue(csrResponses.isEmpty());

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PersonalCSRActivity.class.getName(),
                app.getPackageManager().resolveActivity(request, 0).activityInfo.name);
        PersonalCSRActivity personal = Robolectric.buildActivity(PersonalCSRActivity.class, new Intent(request)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(request, shadowOf(personal).getResultCode(), shadowOf(personal).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("signed:csr-for-t-1"), csrResponses);
    }

    /**
     * A finished activation whose Good Dynamics activation is still pending (lock task active) keeps the screen open,
     * adds the configuring step after the six activation steps and asks the service for the credentials.
     */
    @Test
    public void activationWithLockTaskActiveAddsTheConfiguringStepAndAsksForCredentials() {
        EnrollmentPendingStateData state = new EnrollmentPendingStateData();
        state.setLockTaskActive(true);
        EnrollmentPendingActivity activity = enroll(state, new ArrayList<>());

        assertFalse(activity.isFinishing());
        assertEquals(1, unlocks.size());
        android.view.ViewGroup steps = activity.findViewById(com.brarovia.mobilefusion.client.R.id.gd_provision_steps);
        // leading spacer, six activation steps, the configuring step, trailing spacer
        assertEquals(9, steps.getChildCount());
        for (int i = 1; i <= 7; i++) {
            assertTrue(steps.getChildAt(i) instanceof android.widget.TextView);
        }
        assertEquals(activity.getString(com.brarovia.mobilefusion.client.R.string.activation_stage_retrieved_profiles),
                ((android.widget.TextView) steps.getChildAt(6)).getText().toString());
        assertEquals(activity.getString(com.brarovia.mobilefusion.client.R.string.good_activation_stage_configuring),
                ((android.widget.TextView) steps.getChildAt(7)).getText().toString());
        assertFalse(steps.getChildAt(8) instanceof android.widget.TextView);
    }
}
