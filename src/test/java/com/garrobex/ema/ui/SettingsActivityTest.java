package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brarovia.mobilefusion.client.R;

import app.ContainerReset;
import app.ServiceContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The settings screen: rows for features this device lacks (GD fingerprint, analytics, Intune
 * device info) are hidden with their separators; the GD password and log rows stay. The screen binds the real
 * EMAService.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    @Test
    public void hidesUnavailableFeaturesAndHomeCloses() {
        SettingsActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.change_password).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upload_logs).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.setup_fingerprint).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bis_settings_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bis_settings_separator).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.conditional_access_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.conditional_access_separator).getVisibility());
        assertEquals(activity.getString(R.string.settings_title), activity.getSupportActionBar().getTitle().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    /** The unmanage notice is broadcast to open screens, which restart the app at the splash screen. */
    @Test
    public void unmanagingRestartsAtTheSplashScreen() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        SettingsActivity activity = open();
        ServiceContainer.getInstance().getNotificationHelper().onUnmanage();
        shadowOf(Looper.getMainLooper()).idle();

        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
    }
}
