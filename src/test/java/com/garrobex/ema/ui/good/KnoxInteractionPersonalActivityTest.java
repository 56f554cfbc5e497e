package com.garrobex.ema.ui.good;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import com.garrobex.ema.service.IEMAService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The personal side's end of the Knox device-ID hand-over: the GD device ID from the container is given to
 * the bound service (EMAService's uninstall(goodDeviceId) sends it on) and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxInteractionPersonalActivityTest {

    @Test
    public void givesTheContainersDeviceIdToTheServiceAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> sent = new ArrayList<>();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("uninstall")) {
                        sent.add((String) args[0]);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);

        Intent intent = new Intent(app, KnoxInteractionPersonalActivity.class).putExtra("goodDeviceId", "gd-42");
        KnoxInteractionPersonalActivity activity =
                Robolectric.buildActivity(KnoxInteractionPersonalActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("gd-42"), sent);
        assertTrue(activity.isFinishing());
    }
}
