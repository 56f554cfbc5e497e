package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.ui.profiles.ProfileSettingsActivity;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home screen runs the home state model: once the service is bound it asks for pending
 * certificates to be checked. It is a navigation screen: its drawer leads to the other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void openingHomeChecksForPendingCertificates() {
        List<String> calls = bindRecordingService();

        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(calls.toString(), calls.contains("pause"));
    }

    @Test
    public void homeDrawerOpensTheAssignedProfilesScreen() {
        bindRecordingService();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        NavigationView drawer = home.findViewById(R.id.nav_drawer_list);
        drawer.getMenu().performIdentifierAction(R.id.nav_item_profiles, 0);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileSettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Binds the screens to a service that answers nothing and records the calls it gets. */
    private static List<String> bindRecordingService() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> calls = new ArrayList<>();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        return calls;
    }
}
