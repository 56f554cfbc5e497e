package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.ui.applications.ApplicationsActivity;
import com.garrobex.ema.ui.compliance.ComplianceReportActivity;
import com.garrobex.ema.ui.help.HelpActivity;
import com.garrobex.ema.ui.profiles.ProfileSettingsActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import app.ContainerReset;
import app.ServiceContainer;
import state.ActivationState;

/**
 * The menu of the navigation bar screens, on the compliance report screen (no drawer), and the
 * drawer's navigation on the assigned profiles screen, whose layout holds nav_drawer_list.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationBarActivityTest {

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    /** An activated device: the screen binds EMAService, which answers its activation and home state. */
    private static <T extends NavigationBarActivity> T open(Class<T> type) throws InterruptedException {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        profile.setToken("device-token");
        db.saveProfile(profile);
        T activity = Robolectric.buildActivity(type).setup().get();
        // The service's jobs run on its job queue's thread; their answers come on the main looper.
        NavigationBarViewModel model = activity.obtainViewModel();
        for (long end = System.currentTimeMillis() + 10000; (model.getHomeState().getValue() == null
                || model.getActivationStateLiveData().getValue() == null) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void helpOpensThisScreensHelpPage() throws Exception {
        ComplianceReportActivity activity = open(ComplianceReportActivity.class);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("compliance_report_help", help.getStringExtra("HelpPath"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void drawerApplicationsItemOpensTheAppsScreen() throws Exception {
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
