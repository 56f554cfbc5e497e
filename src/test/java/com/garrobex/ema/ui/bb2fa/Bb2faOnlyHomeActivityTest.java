package com.garrobex.ema.ui.bb2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.ema.ui.about.AboutActivity;
import com.garrobex.ema.ui.help.HelpActivity;
import com.garrobex.ema.ui.profiles.ProfileSettingsActivity;
import com.garrobex.emalib.util.BDMIUtils;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.ContainerReset;
import app.ServiceContainer;
import state.ActivationState;

/** The 2FA-only home screen over the bound EMAService, which answers BB2FA_STATE from the client's state. */
@RunWith(RobolectricTestRunner.class)
public class Bb2faOnlyHomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    private Bb2faOnlyHomeActivity open(boolean required) {
        return open(required, false);
    }

    /**
     * A 2FA-only activation with its 2FA profile assigned, whose server (required: with the 2FA profile capability)
     * EMAService reports by host; notifications off and the battery prompt due, or on and prompted just now.
     */
    private Bb2faOnlyHomeActivity open(boolean required, boolean notificationsOff) {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("NON_MDM_BB2FA");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setManagementServerUrls(Collections.singletonList("https://uem.example.test:8443/path"));
        db.saveProfile(directBoot);
        ServerCapabilitiesProfile capabilities = db.loadProfile(DbEnum.SERVER_CAPABILITIES);
        capabilities.loadConfigItems(Collections.singletonList(
                BDMIUtils.createConfigItem("server.cap.profile.bb2fa", String.valueOf(required))));
        db.saveProfile(capabilities);
        db.saveProfile(db.getOrCreateProfile("2FA", DbEnum.BB2FA));
        MiscDataProfile misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setLastBatteryOptimizationPromptTime(notificationsOff ? 0 : System.currentTimeMillis());
        db.saveProfile(misc);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(!notificationsOff);

        Bb2faOnlyHomeActivity activity = Robolectric.buildActivity(Bb2faOnlyHomeActivity.class).setup().get();
        // The service's answer is posted to the main looper once its state job has it.
        TextView server = activity.findViewById(R.id.home_screen_server);
        for (long end = System.currentTimeMillis() + 10000; server.getText().length() == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        return activity;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String next(Bb2faOnlyHomeActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void showsTheServerHostAndOpensTheAssignedProfiles() {
        Bb2faOnlyHomeActivity activity = open(true);
        assertEquals("uem.example.test", ((TextView) activity.findViewById(R.id.home_screen_server)).getText().toString());
        View profiles = activity.findViewById(R.id.assigned_profiles);
        assertEquals(View.VISIBLE, profiles.getVisibility());
        profiles.performClick();
        assertEquals(ProfileSettingsActivity.class.getName(), next(activity));
    }

    @Test
    public void profilesAreHiddenWhenTheProfileIsNotRequired() {
        assertEquals(View.GONE, open(false).findViewById(R.id.assigned_profiles).getVisibility());
    }

    /**
     * Notifications turned off and the battery prompt due, as Bb2faOtpManager reports them: the notification dialog's
     * settings button opens this app's notification settings, and coming back from there asks about the battery.
     */
    @Test
    public void disabledNotificationsOpenTheirSettingsAndThenTheBatteryPrompt() {
        Bb2faOnlyHomeActivity activity = open(true, true);
        AlertDialog notifications = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.notification_dialog_title),
                ((TextView) notifications.findViewById(R.id.alertTitle)).getText().toString());
        notifications.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(notifications.isShowing());
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AlertDialog battery = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(notifications, battery);
        assertTrue(battery.isShowing());
        assertEquals(activity.getString(R.string.battery_optimization_title),
                ((TextView) battery.findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void menuOpensHelpAndAboutForThe2faOnlyActivation() {
        Bb2faOnlyHomeActivity activity = open(true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        assertEquals(HelpActivity.class.getName(), next(activity));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("NON_MDM_BB2FA", about.getStringExtra("activation_type"));
    }
}
