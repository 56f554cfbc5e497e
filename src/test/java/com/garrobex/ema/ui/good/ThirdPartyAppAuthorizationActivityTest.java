package com.garrobex.ema.ui.good;

import static org.junit.Assert.assertEquals;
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

import com.garrobex.ema.service.IEMAService;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A third-party app's GD authorization over a bound service that answers the credentials request (saveConfig)
 * as EMAService does: complete credentials are returned to the app, incomplete ones cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyAppAuthorizationActivityTest {

    private static ThirdPartyAppAuthorizationActivity open(String userId) {
        Application app = RuntimeEnvironment.getApplication();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("saveConfig")) {
                        Bundle reply = new Bundle();
                        reply.putString("activationUrl", "https://gd.example.test/" + ((Bundle) args[0]).getString("appId"));
                        reply.putString("accessCode", "AK-1");
                        reply.putString("userId", userId);
                        ((ResultReceiver) args[1]).send(0, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        Intent intent = new Intent(app, ThirdPartyAppAuthorizationActivity.class).putExtra("appId", "com.example.gdapp");
        ThirdPartyAppAuthorizationActivity activity =
                Robolectric.buildActivity(ThirdPartyAppAuthorizationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void completeCredentialsAreReturnedToTheApp() {
        ThirdPartyAppAuthorizationActivity activity = open("alice");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("https://gd.example.test/com.example.gdapp",
                shadowOf(activity).getResultIntent().getStringExtra("activationUrl"));
        assertEquals("alice", shadowOf(activity).getResultIntent().getStringExtra("userId"));
    }

    @Test
    public void credentialsWithoutAUserCancel() {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(open("")).getResultCode());
    }
}
