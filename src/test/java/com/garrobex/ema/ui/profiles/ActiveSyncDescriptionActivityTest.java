package com.garrobex.ema.ui.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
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

/**
 * The email profile description that the profiles screen opens: it asks the bound service for
 * ACTIVE_SYNC_DESCR_STATE of the profile it was given and is titled by the profile's type.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveSyncDescriptionActivityTest {

    @Test
    public void requestsTheGivenProfileAndShowsAFailureThatCloses() {
        Application app = RuntimeEnvironment.getApplication();
        List<Bundle> requests = new ArrayList<>();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("dispatch") && StateKey.ACTIVE_SYNC_DESCR_STATE.name().equals(args[0])) {
                        requests.add((Bundle) args[1]);
                        Bundle reply = new Bundle();
                        reply.putString("EMAErrorDescription", "not found");
                        ((ResultReceiver) args[2]).send(ErrorCode.UNKNOWN_ERROR.getValue(), reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        Intent intent = new Intent(app, ActiveSyncDescriptionActivity.class)
                .putExtra("PimProfileName", "alice")
                .putExtra("PimProfileType", "ACTIVE_SYNC");
        ActiveSyncDescriptionActivity activity = Robolectric.buildActivity(ActiveSyncDescriptionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.active_sync_descr_activity_name), activity.getSupportActionBar().getTitle().toString());
        assertEquals(1, requests.size());
        assertEquals("alice", requests.get(0).getString("PimProfileName"));
        assertEquals("ACTIVE_SYNC", requests.get(0).getString("PimProfileType"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ErrorCode.UNKNOWN_ERROR.getErrorMessage(activity.getResources()),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
