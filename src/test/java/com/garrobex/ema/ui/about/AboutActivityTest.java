package com.garrobex.ema.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ListView;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.event.NetworkMonitor;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.uiservicecontract.AboutStateData;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The about screen over a bound service that answers ABOUT_STATE as EMAService does; Deactivate
 * asks first and then requests the user unmanage, and needs a network.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    @After
    public void disconnect() {
        setConnected(false);
    }

    private void setConnected(boolean connected) {
        NetworkMonitor.getInstance().register(app);
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (!connected) {
            // The device loses its Wi-Fi network.
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (connected) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }

    private AboutActivity open(boolean activated) {
        AboutStateData state = new AboutStateData();
        state.setVersion("1.2.3");
        state.setServerUrl("https://uem.example.test");
        state.setDeactivateMessage("Deactivate this device?");
        state.setActivated(activated);
        state.setLoggingStatusResId(R.string.debug_logging_label); // as AboutStateBuilder sets it
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    calls.add(method.getName());
                    if (method.getName().equals("fetchData") && StateKey.ABOUT_STATE.getValue().equals(args[0])) {
                        Bundle reply = new Bundle();
                        reply.putParcelable(StateKey.ABOUT_STATE.name(), state);
                        ((ResultReceiver) args[1]).send(0, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheStateAndDeactivateAsksThenUnmanages() {
        setConnected(true);
        AboutActivity activity = open(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_layout).getVisibility());
        assertTrue(((ListView) activity.findViewById(R.id.about_list)).getAdapter().getCount() > 0);
        ListView about = activity.findViewById(R.id.about_list);
        assertTrue(((android.widget.TextView) about.getAdapter().getView(1, null, about).findViewById(R.id.buds_about_item_text))
                .getText().toString().contains("uem.example.test"));
        View deactivate = activity.findViewById(R.id.deactivate_button);
        assertTrue(deactivate.isEnabled());

        deactivate.performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DEACTIVATE_DIALOG_INFO"));
        assertFalse(calls.contains("userUnmanage"));
        activity.onPositive(null, "DEACTIVATE_DIALOG_INFO");
        idle();
        assertTrue(calls.contains("userUnmanage"));
    }

    @Test
    public void deactivateWithoutNetworkOnlyExplains() {
        setConnected(false);
        AboutActivity activity = open(true);
        activity.findViewById(R.id.deactivate_button).performClick();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("NO_CONNECTION_DIALOG"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DEACTIVATE_DIALOG_INFO"));
    }

    @Test
    public void releasesBeforeAndroid13ReadTheStateToo() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            assertEquals(View.VISIBLE, open(true).findViewById(R.id.about_layout).getVisibility());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void notActivatedDeviceCannotBeDeactivated() {
        assertFalse(open(false).findViewById(R.id.deactivate_button).isEnabled());
    }
}
