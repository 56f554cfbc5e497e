package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.CertProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.ui.profiles.ProfileSettingsActivity;
import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.ContainerReset;
import app.ServiceContainer;
import state.ActivationState;

/**
 * The home screen runs the home state model: once the bound EMAService is connected it asks for pending
 * certificates to be checked (the certificate nag poll, which goes on hourly while one is pending). It is a
 * navigation screen: its drawer leads to the other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    /** An activated device whose CA certificate profile, assigned by the server, is not installed yet. */
    private static void activatedWithAPendingCertificate() {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_USER_PRIVACY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setToken("device-token");
        db.saveProfile(directBoot);
        CertProfile ca = db.getOrCreateProfile("corp-ca", DbEnum.CA_CERT);
        ca.setInstallStatus(CertProfile.CertificateInstallStatus.NOT_INSTALLED);
        db.saveProfile(ca);
    }

    /** The job types of the alarms set so far, with their trigger times (elapsed real time). */
    private static Map<String, Long> scheduledPolls() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Long> polls = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            polls.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("IntentType"),
                    alarm.getTriggerAtMs());
        }
        return polls;
    }

    @Test
    public void openingHomeChecksForPendingCertificates() throws Exception {
        activatedWithAPendingCertificate();

        long opened = SystemClock.elapsedRealtime();
        Robolectric.buildActivity(HomeActivity.class).setup();
        long end = System.currentTimeMillis() + 10000;
        while (!scheduledPolls().containsKey("CERT_INSTALL_NAG_POLL") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // The poll goes on an hour after it ran.
        long next = scheduledPolls().get("CERT_INSTALL_NAG_POLL") - AlarmManager.INTERVAL_HOUR;
        assertTrue(scheduledPolls().toString(), next >= opened && next <= SystemClock.elapsedRealtime());
    }

    @Test
    public void homeDrawerOpensTheAssignedProfilesScreen() {
        activatedWithAPendingCertificate();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        NavigationView drawer = home.findViewById(R.id.nav_drawer_list);
        drawer.getMenu().performIdentifierAction(R.id.nav_item_profiles, 0);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileSettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
