package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.ui.applications.ApplicationsActivity;
import com.garrobex.ema.ui.compliance.ComplianceReportActivity;
import com.garrobex.ema.ui.help.HelpActivity;
import com.garrobex.ema.ui.profiles.ProfileSettingsActivity;
import com.garrobex.emalib.util.StateKey;
import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The menu of the navigation bar screens, on the compliance report screen (no drawer), and the
 * drawer's navigation on the assigned profiles screen, whose layout holds nav_drawer_list.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationBarActivityTest {

    /** The bound service answers HOME_STATE with no data; other requests get no answer. */
    private static <T extends NavigationBarActivity> T open(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("fetchData") && StateKey.HOME_STATE.getValue().equals(args[0])) {
                        ((ResultReceiver) args[1]).send(0, new Bundle());
                    }
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        T activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void helpOpensThisScreensHelpPage() {
        ComplianceReportActivity activity = open(ComplianceReportActivity.class);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("compliance_report_help", help.getStringExtra("HelpPath"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void drawerApplicationsItemOpensTheAppsScreen() {
        ProfileSettingsActivity activity = open(ProfileSettingsActivity.class);
        NavigationView navigation = activity.findViewById(R.id.nav_drawer_list);
        // The home state has arrived, so the list replaces the progress bar.
        assertEquals(View.VISIBLE, navigation.getVisibility());
        navigation.getMenu().performIdentifierAction(R.id.nav_item_applications, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplicationsActivity.class.getName(), started.getComponent().getClassName());
        // the profiles item on the profiles screen itself opens nothing
        navigation.getMenu().performIdentifierAction(R.id.nav_item_profiles, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
