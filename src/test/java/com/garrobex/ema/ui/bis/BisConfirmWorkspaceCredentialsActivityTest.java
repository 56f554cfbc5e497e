package com.garrobex.ema.ui.bis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Looper;

import com.garrobex.ema.service.IEMAService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import broadcast.BroadcastRegistrar;

/**
 * The BIS workspace credential check: it asks the system to confirm the device credential until
 * the user does, then stops the bound service's wait (stop) and announces the success in-app.
 */
@RunWith(RobolectricTestRunner.class)
public class BisConfirmWorkspaceCredentialsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final List<String> announced = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            announced.add(intent.getAction());
        }
    };

    @After
    public void stopListening() {
        BroadcastRegistrar.getInstance(app).unregisterReceiver(listener);
    }

    @Test
    public void confirmsTheCredentialUntilTheUserDoesThenAnnouncesIt() {
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    calls.add(method.getName());
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        // The workspace has a credential to confirm.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        BroadcastRegistrar.getInstance(app).registerReceiver(listener,
                new IntentFilter("com.brarovia.mobilefusion.client.WORKSPACE_PASSWORD_SUCCESS"));

        // The device owner keeps the prompt in lock task, for this package only.
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        shadowOf(dpm).setDeviceOwner(admin);

        BisConfirmWorkspaceCredentialsActivity activity =
                Robolectric.buildActivity(BisConfirmWorkspaceCredentialsActivity.class).setup().get();
        assertEquals(List.of(app.getPackageName()), List.of(dpm.getLockTaskPackages(admin)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent confirm = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.getAction());

        shadowOf(activity).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, again.getAction());

        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("stop"), calls);
        assertEquals(List.of("com.brarovia.mobilefusion.client.WORKSPACE_PASSWORD_SUCCESS"), announced);
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
    }
}
