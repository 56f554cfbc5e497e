package com.garrobex.ema.ui.good;

import static start.HostLooper.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.ui.profiles.ProfileSettingsActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ContainerReset;
import app.ServiceContainer;
import app.ActivatedDevice;

/**
 * The GD activation screen over the bound EMAService, whose job asks the management server (here on loopback)
 * for the pending items that carry the access key: a refused request shows the activation failure, Retry asks
 * the server again and Close opens the profiles.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodActivityTest {

    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
        ContainerReset.reset();
    }

    /** Whether the activation failure is the dialog on the screen. */
    private static boolean failureShown(GoodActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message != null && activity.getString(R.string.error_good_activation_failure).equals(message.getText().toString());
    }

    @Test
    public void refusedAccessKeyOffersRetryAndClose() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> requests = new CopyOnWriteArrayList<>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/pendingItems")) {
                requests.add(exchange.getRequestURI().getPath());
            }
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        Db db = ActivatedDevice.servedBy(server);

        GoodActivity activity = Robolectric.buildActivity(GoodActivity.class).setup().get();
        idleUntil(() -> failureShown(activity));
        assertEquals(1, requests.size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_good_activation_failure),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> requests.size() == 2 && failureShown(activity));
        assertEquals(2, requests.size());
        assertEquals(activity.getString(R.string.error_good_activation_failure),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(ProfileSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
