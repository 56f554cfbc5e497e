package com.garrobex.ema.ui.bb2fa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.TextView;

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

/** The 2FA-only home screen over a bound service that answers BB2FA_STATE as EMAService does. */
@RunWith(RobolectricTestRunner.class)
public class Bb2faOnlyHomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Bb2faOnlyHomeActivity open(boolean required) {
        Bb2faStateData state = new Bb2faStateData(true, null, required, true, false, "Work", false, false,
                null, null, "https://uem.example.test:8443/path", false, false, false);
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
