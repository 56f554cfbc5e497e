package com.garrobex.ema.ui.good;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.GoodDynamicsProfile;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import app.ActivatedDevice;

/**
 * The personal side's end of the Knox device-ID hand-over: the GD device ID from the container is given to
 * the bound service (EMAService's uninstall(goodDeviceId) sends it on, encoded, to the management server, here
 * on loopback) and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxInteractionPersonalActivityTest {

    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
        ContainerReset.reset();
    }

    @Test
    public void givesTheContainersDeviceIdToTheServiceAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> sent = new CopyOnWriteArrayList<>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/", exchange -> {
            sent.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Db db = ActivatedDevice.servedBy(server);
        db.saveProfile(db.loadProfileOrCreate(DbEnum.GOOD_DYNAMICS));

        Intent intent = new Intent(app, KnoxInteractionPersonalActivity.class).putExtra("goodDeviceId", "gd-42");
        KnoxInteractionPersonalActivity activity =
                Robolectric.buildActivity(KnoxInteractionPersonalActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (sent.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The ID as the client encodes it: SHA-512 over the ID followed by four zero bytes, in Base64.
        String encoded = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512")
                .digest(Arrays.copyOf("gd-42".getBytes(StandardCharsets.UTF_8), "gd-42".length() + 4)));
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("/tenant/mdm/sdkInfo ") && sent.get(0).contains(encoded));
        assertEquals(encoded, ((GoodDynamicsProfile) db.getProfile(DbEnum.GOOD_DYNAMICS)).getGoodDeviceId());
        assertTrue(activity.isFinishing());
    }
}
