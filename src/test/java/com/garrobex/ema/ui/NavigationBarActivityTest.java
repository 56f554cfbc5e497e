package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.ui.compliance.ComplianceReportActivity;
import com.garrobex.ema.ui.help.HelpActivity;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The menu of the navigation bar screens, on the compliance report screen. (No layout holds the
 * navigation drawer, nav_drawer_list, so the drawer's navigation is not built on any screen.)
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationBarActivityTest {

    private static ComplianceReportActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : null);
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        ComplianceReportActivity activity = Robolectric.buildActivity(ComplianceReportActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void helpOpensThisScreensHelpPage() {
        ComplianceReportActivity activity = open();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("compliance_report_help", help.getStringExtra("HelpPath"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
