package com.garrobex.ema.ui.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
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
import org.robolectric.android.controller.ActivityController;

/**
 * The permission request screen that the service opens: it asks for the permissions it was given
 * and reports the granted and the refused ones to the bound service (replaceLists) as it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionProcessActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> reported = new ArrayList<>();

    private ActivityController<PermissionProcessActivity> open(Intent intent) {
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("replaceLists")) {
                        reported.add(args);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<PermissionProcessActivity> controller =
                Robolectric.buildActivity(PermissionProcessActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void requestsThePermissionsAndReportsTheAnswersOnClose() {
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
        Bundle arguments = new Bundle();
        arguments.putStringArray("Permission", asked);
        ActivityController<PermissionProcessActivity> controller =
                open(new Intent(app, PermissionProcessActivity.class).putExtra("Permission", arguments));
        PermissionProcessActivity activity = controller.get();
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(0, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        assertEquals(1, reported.size());
        assertEquals(List.of(Manifest.permission.CAMERA), reported.get(0)[0]);
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE), reported.get(0)[1]);
    }

    @Test
    public void withoutPermissionsItClosesAtOnce() {
        assertTrue(open(new Intent(app, PermissionProcessActivity.class)).get().isFinishing());
    }
}
