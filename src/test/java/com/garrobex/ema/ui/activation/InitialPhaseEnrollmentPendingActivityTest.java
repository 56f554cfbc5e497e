package com.garrobex.ema.ui.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.ui.OrganizationNoticeActivity;
import com.garrobex.ema.uiservicecontract.EnrollmentPendingStateData;
import com.garrobex.emalib.util.ErrorCode;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The initial-phase activation screen over a bound service that answers sendBroadcast as EMAService does:
 * an enrollment that ends with an organization notice waits for the notice's answer, then returns the
 * enrollment extras.
 */
@RunWith(RobolectricTestRunner.class)
public class InitialPhaseEnrollmentPendingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen over a service whose enrollment answers with this result code. */
    private InitialPhaseEnrollmentPendingActivity open(int resultCode) {
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("sendBroadcast")) {
                        EnrollmentPendingStateData state = new EnrollmentPendingStateData();
                        state.setProgress(5);
                        state.setMessage("Managed by Example Corp");
                        Bundle extras = new Bundle();
                        extras.putString("server", ((Bundle) args[0]).getString("server"));
                        state.setExtras(extras);
                        Bundle reply = new Bundle();
                        reply.putParcelable("enrollmentStateData", state);
                        ((ResultReceiver) args[1]).send(resultCode, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, EMAService.class),
                new ComponentName(app, EMAService.class), binder);

        Intent intent = new Intent(app, InitialPhaseEnrollmentPendingActivity.class).putExtra("server", "mdm.example.test");
        InitialPhaseEnrollmentPendingActivity activity =
                Robolectric.buildActivity(InitialPhaseEnrollmentPendingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void enrollmentWithANoticeReturnsItsExtrasOnceTheNoticeIsAccepted() {
        InitialPhaseEnrollmentPendingActivity activity = open(0);

        ShadowActivity shadow = shadowOf(activity);
        Intent notice = shadow.getNextStartedActivityForResult().intent;
        assertEquals(OrganizationNoticeActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals("Managed by Example Corp", notice.getStringExtra("OrganizationNotice"));
        assertFalse(activity.isFinishing());

        shadow.receiveResult(notice, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("mdm.example.test", shadow.getResultIntent().getStringExtra("server"));
    }

    @Test
    public void aFailedEnrollmentShowsItsErrorAndReturnsItsCode() {
        InitialPhaseEnrollmentPendingActivity activity = open(ErrorCode.ERROR_INTERNAL.getValue());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ErrorCode.ERROR_INTERNAL.getErrorMessage(app.getResources()),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(ErrorCode.ERROR_INTERNAL.getValue(), shadowOf(activity).getResultIntent().getIntExtra("ERROR_CODE", -1));
    }

    /** A work profile removed during enrollment cancels at once: no dialog and no error code for the caller. */
    @Test
    public void aRemovedWorkProfileCancelsWithoutAnError() {
        InitialPhaseEnrollmentPendingActivity activity = open(ErrorCode.UNMANAGE_ERROR_WORK_PERIMETER_GONE.getValue());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
