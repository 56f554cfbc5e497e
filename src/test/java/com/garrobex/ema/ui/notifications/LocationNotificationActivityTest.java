package com.garrobex.ema.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location profile notification asks the user to allow or decline location sharing. */
@RunWith(RobolectricTestRunner.class)
public class LocationNotificationActivityTest {

    @Test
    public void asksForAcceptanceWithAllowAndDecline() {
        LocationNotificationActivity activity = Robolectric.buildActivity(LocationNotificationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ACCEPTANCE_DIALOG_TAG");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals(activity.getString(R.string.location_acceptance_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.allow), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.decline), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(fragment.isCancelable());
    }

    /**
     * Allow in a work profile (USER_PRIVACY) without location permissions: the user is told why, precise and then
     * background location are asked for, and once granted the acceptance goes to the service and the screen closes.
     */
    @Test
    public void allowAsksForPreciseThenBackgroundLocationThenSendsTheAcceptance() {
        Application app = RuntimeEnvironment.getApplication();
        List<Boolean> accepted = new ArrayList<>();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("fetchData") && StateKey.ACTIVATION_STATE.toString().equals(args[0])) {
                        // as GetStateJob answers it
                        Bundle state = new Bundle();
                        state.putString("ActivationState_IActivationType", "USER_PRIVACY");
                        Bundle reply = new Bundle();
                        reply.putBundle(StateKey.ACTIVATION_STATE.name(), state);
                        ((ResultReceiver) args[1]).send(0, reply);
                    } else if (method.getName().equals("acceptLocation")) {
                        accepted.add((Boolean) args[0]);
                        ((ResultReceiver) args[1]).send(0, new Bundle());
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        LocationNotificationActivity activity = Robolectric.buildActivity(LocationNotificationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        dialog(activity, "ACCEPTANCE_DIALOG_TAG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog manual = dialog(activity, "MANUAL_DIALOG_TAG");
        assertEquals(activity.getString(R.string.getting_location_from_user_precise),
                ((TextView) manual.findViewById(android.R.id.message)).getText().toString());
        manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, grantAsked(activity).get(0));
        assertEquals(List.of(), accepted);
        assertEquals(List.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION), grantAsked(activity));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(true), accepted);
        assertTrue(activity.isFinishing());
    }

    /** Grants the permissions the screen last asked for and answers as the platform's permission screen does; returns them. */
    private static List<String> grantAsked(LocationNotificationActivity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] granted = new int[names.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf((Application) activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted));
        return List.of(names);
    }

    private static AlertDialog dialog(LocationNotificationActivity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
