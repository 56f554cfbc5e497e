package com.garrobex.ema.ui.bb2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.uiservicecontract.Bb2faStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The 2FA pre-authentication request form over a bound service that answers BB2FA_STATE and the
 * pre-auth request (enableFeature) as EMAService does.
 */
@RunWith(RobolectricTestRunner.class)
public class Bb2faPreAuthRequestActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> requestedHours = new ArrayList<>();
    private int requestAnswer;

    private Bb2faPreAuthRequestActivity open(boolean registered) {
        Bb2faStateData state = new Bb2faStateData(true, null, false, registered, false, null, false, false,
                "4", "12", null, false, false, false);
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    Bundle reply = new Bundle();
                    if (method.getName().equals("fetchData") && StateKey.BB2FA_STATE.getValue().equals(args[0])) {
                        reply.putParcelable(StateKey.BB2FA_STATE.name(), state);
                        ((ResultReceiver) args[1]).send(0, reply);
                    } else if (method.getName().equals("enableFeature")) {
                        requestedHours.add((String) args[0]);
                        reply.putString("MSG_TO_USER", "Valid until 18:00");
                        ((ResultReceiver) args[2]).send(requestAnswer, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        Bb2faPreAuthRequestActivity activity = Robolectric.buildActivity(Bb2faPreAuthRequestActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void formShowsTheStateAndRequestOpensTheResult() {
        Bb2faPreAuthRequestActivity activity = open(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_view).getVisibility());
        EditText duration = activity.findViewById(R.id.bb2fa_pre_auth_req_duration_field);
        assertEquals("4", duration.getText().toString());
        assertEquals(String.format(activity.getString(R.string.bb2fa_pre_auth_maximum), "12"),
                ((TextView) activity.findViewById(R.id.bb2fa_pre_auth_req_maximum)).getText().toString());

        duration.setText("2");
        activity.findViewById(R.id.bb2fa_pre_auth_request_button).performClick();
        idle();

        assertEquals(List.of("2"), requestedHours);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Bb2faPreAuthResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Valid until 18:00", next.getStringExtra("bb2fa_pre_auth_expiration"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelCloses() {
        Bb2faPreAuthRequestActivity activity = open(true);
        activity.findViewById(R.id.bb2fa_pre_auth_cancel_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unassignedProfileShowsTheNotAssignedError() {
        Bb2faPreAuthRequestActivity activity = open(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ErrorCode.ERROR_BB2FA_NOT_ASSIGNED.getErrorMessage(activity.getResources()),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(requestedHours.isEmpty());
    }

    @Test
    public void refusedRequestShowsItsErrorAndKeepsTheForm() {
        requestAnswer = ErrorCode.ERROR_BB2FA_PRE_AUTH_FAILED.getValue();
        Bb2faPreAuthRequestActivity activity = open(true);
        activity.findViewById(R.id.bb2fa_pre_auth_request_button).performClick();
        idle();

        assertEquals(List.of("4"), requestedHours);
        assertEquals(activity.getString(R.string.error_bb2fa_preauth_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
