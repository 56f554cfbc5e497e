package com.garrobex.ema.ui.about;

import static start.HostLooper.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.event.NetworkMonitor;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.ContainerReset;
import app.ServiceContainer;
import state.ActivationState;

/**
 * The about screen over the bound EMAService, whose state job answers ABOUT_STATE from the DB; Deactivate
 * asks first and then requests the user unmanage, and needs a network.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void disconnect() {
        setConnected(false);
        ContainerReset.reset();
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

    /** A device activated (or not) in the work profile at this management server, as the DB holds it. */
    private AboutActivity open(boolean activated) {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_USER_PRIVACY");
        directBoot.setActivationStatus(activated ? ActivationState.ACTIVATED : ActivationState.NOT_ACTIVATED);
        directBoot.setManagementServerUrls(Collections.singletonList("https://uem.example.test"));
        db.saveProfile(directBoot);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // EMAService's state job answers ABOUT_STATE on the main thread.
        idleUntil(() -> activity.findViewById(R.id.about_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static ActivationState storedStatus() {
        return ((DirectBootProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA)).getActivationStatus();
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
        assertEquals(ActivationState.ACTIVATED, storedStatus());
        activity.onPositive(null, "DEACTIVATE_DIALOG_INFO");
        idleUntil(() -> storedStatus() != ActivationState.ACTIVATED);
        // EMAService's user unmanage job takes the work profile's activation back.
        assertEquals(ActivationState.NOT_ACTIVATED, storedStatus());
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
