package com.garrobex.ema.ui.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The password change screen that activation opens: it sends the user to the system's new
 * password screen until the bound service (checkPasswordSufficiency) finds the password sufficient.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private PasswordChangeActivity open(Intent intent, Boolean... sufficiencyAnswers) {
        Deque<Boolean> answers = new ArrayDeque<>(Arrays.asList(sufficiencyAnswers));
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("checkPasswordSufficiency")) {
                        Bundle reply = new Bundle();
                        reply.putBoolean("result", answers.pop());
                        ((ResultReceiver) args[0]).send(0, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        PasswordChangeActivity activity = Robolectric.buildActivity(PasswordChangeActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent setPassword(PasswordChangeActivity activity) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void asksForADevicePasswordUntilItIsSufficient() {
        PasswordChangeActivity activity = open(null, false, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.password_dialog_info_device),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        Intent system = setPassword(activity);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, system.getAction());
        shadowOf(activity).receiveResult(system, Activity.RESULT_OK, null);
        idle();
        assertFalse(activity.isFinishing());

        system = setPassword(activity);
        shadowOf(activity).receiveResult(system, Activity.RESULT_OK, null);
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void parentProfilePasswordUsesTheParentAction() {
        Intent intent = new Intent(app, PasswordChangeActivity.class).putExtra("isParentProfilePassword", true);
        PasswordChangeActivity activity = open(intent, true);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD, setPassword(activity).getAction());
    }

    @Test
    public void cancelCloses() {
        PasswordChangeActivity activity = open(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
