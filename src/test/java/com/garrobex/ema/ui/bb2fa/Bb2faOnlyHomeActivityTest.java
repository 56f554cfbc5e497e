package com.garrobex.ema.ui.bb2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.ui.about.AboutActivity;
import com.garrobex.ema.ui.help.HelpActivity;
import com.garrobex.ema.ui.profiles.ProfileSettingsActivity;
import com.garrobex.ema.uiservicecontract.Bb2faStateData;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The 2FA-only home screen over a bound service that answers BB2FA_STATE as EMAService does. */
@RunWith(RobolectricTestRunner.class)
public class Bb2faOnlyHomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Bb2faOnlyHomeActivity open(boolean required) {
        return open(new Bb2faStateData(true, null, required, true, false, "Work", false, false,
                null, null, "https://uem.example.test:8443/path", false, false, false));
    }

    private Bb2faOnlyHomeActivity open(Bb2faStateData state) {
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("fetchData") && StateKey.BB2FA_STATE.getValue().equals(args[0])) {
                        Bundle reply = new Bundle();
                        reply.putParcelable(StateKey.BB2FA_STATE.name(), state);
                        ((ResultReceiver) args[1]).send(0, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        Bb2faOnlyHomeActivity activity = Robolectric.buildActivity(Bb2faOnlyHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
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
        Bb2faOnlyHomeActivity activity = open(new Bb2faStateData(true, null, true, true, false, "Work", false, false,
                null, null, "https://uem.example.test", true, false, true));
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
