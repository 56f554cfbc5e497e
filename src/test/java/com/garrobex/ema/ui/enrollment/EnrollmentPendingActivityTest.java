package com.garrobex.ema.ui.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.uiservicecontract.EnrollmentPendingStateData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The enrollment progress screen over a bound service that answers storeData as EMAService does: the
 * activation gets the screen's extras, and an enrollment of type 2 (the server asks for another email)
 * returns result 4 with the discovery email.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentPendingActivityTest {

    @Test
    public void activationGetsTheExtrasAndTypeTwoAsksForAnotherEmail() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> servers = new ArrayList<>();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("storeData")) {
                        servers.add(((Bundle) args[0]).getString("Server"));
                        EnrollmentPendingStateData state = new EnrollmentPendingStateData();
                        state.setProgress(2);
                        Bundle reply = new Bundle();
                        reply.putParcelable("enrollmentStateData", state);
                        ((ResultReceiver) args[1]).send(0, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);

        Intent intent = new Intent(app, EnrollmentPendingActivity.class)
                .putExtra("Server", "uem.example.test").putExtra("DiscoveryEmail", "alice@example.test");
        EnrollmentPendingActivity activity = Robolectric.buildActivity(EnrollmentPendingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("uem.example.test"), servers);
        assertTrue(activity.isFinishing());
        assertEquals(4, shadowOf(activity).getResultCode());
        assertEquals("alice@example.test", shadowOf(activity).getResultIntent().getStringExtra("DiscoveryEmail"));
    }
}
