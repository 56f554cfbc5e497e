package com.garrobex.ema.ui.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.emalib.util.ErrorCode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The personal side's CSR screen over a bound service that answers sendCsrForPo as EMAService does: the
 * response comes back as the screen's result and the personal client is then switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalCSRActivityTest {

    private final List<String> calls = new ArrayList<>();

    /** The screen for request csr-1 over a service whose sendCsrForPo answers with this result code. */
    private PersonalCSRActivity open(int resultCode) {
        Application app = RuntimeEnvironment.getApplication();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    calls.add(method.getName());
                    if (method.getName().equals("sendCsrForPo")) {
                        Bundle reply = new Bundle();
                        reply.putString("csr.response.key", "signed:" + args[0]);
                        ((ResultReceiver) args[1]).send(resultCode, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, EMAService.class),
                new ComponentName(app, EMAService.class), binder);

        Intent intent = new Intent(app, PersonalCSRActivity.class).putExtra("csr.request.key", "csr-1");
        PersonalCSRActivity activity = Robolectric.buildActivity(PersonalCSRActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void sendsTheRequestReturnsTheResponseAndDisablesThePersonalClient() {
        PersonalCSRActivity activity = open(0);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("signed:csr-1", shadowOf(activity).getResultIntent().getStringExtra("csr.response.key"));
        assertTrue(calls.toString(), calls.indexOf("startService") > calls.indexOf("sendCsrForPo"));
    }

    @Test
    public void aRefusedRequestCancelsWithoutAResponseAndStillDisablesThePersonalClient() {
        PersonalCSRActivity activity = open(ErrorCode.ERROR_INTERNAL.getValue());

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("csr.response.key"));
        assertTrue(calls.toString(), calls.indexOf("startService") > calls.indexOf("sendCsrForPo"));
    }
}
