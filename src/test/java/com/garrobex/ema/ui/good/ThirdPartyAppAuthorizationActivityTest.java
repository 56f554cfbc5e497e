package com.garrobex.ema.ui.good;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.GoodDynamicsProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import state.ActivationState;
import app.ActivatedDevice;

/**
 * A third-party app's GD authorization through the bound EMAService, whose credentials request (saveConfig) asks
 * the management server: complete credentials are returned to the app, incomplete ones cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyAppAuthorizationActivityTest {

    private HttpServer server;

    private static String item(String id, String value) {
        return "<item><itemId>" + id + "</itemId><stringValue><value>" + value + "</value></stringValue></item>";
    }

    /**
     * A GD app asks an activated device with activated Dynamics for its credentials: the screen's bound EMAService
     * gets them from the management server, served here on loopback, which answers with this user.
     */
    private ThirdPartyAppAuthorizationActivity open(String userId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/sdkInfo", exchange -> send(exchange, ""));
        server.createContext("/tenant/mdm/items", exchange -> {
            String category = exchange.getRequestURI().getQuery().replaceAll(".*category=([^&]*).*", "$1");
            send(exchange, "<itemList>" + item("activationUrl", "https://gd.example.test/" + category)
                    + item("accessCode", "AK-1") + item("userId", userId) + "</itemList>");
        });
        server.start();
        Db db = ActivatedDevice.servedBy(server);
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        ServerCapabilitiesProfile capabilities = db.loadProfile(DbEnum.SERVER_CAPABILITIES);
        capabilities.loadConfigItems(Collections.singletonList(
                BDMIUtils.createConfigItem("server.cap.bdmi.dynamicsmultispacesupport", "true")));
        db.saveProfile(capabilities);
        GoodDynamicsProfile dynamics = db.getOrCreateProfile("GD", DbEnum.GOOD_DYNAMICS);
        dynamics.setActivationState(GoodDynamicsProfile.ActivationStatus.SUCCESSFUL);
        dynamics.setGoodDeviceId("GD-DEVICE-1");
        db.saveProfile(dynamics);
        Intent intent = new Intent(app, ThirdPartyAppAuthorizationActivity.class).putExtra("appId", "com.example.gdapp")
                .putExtra("entitlementId", "com.example.gdapp").putExtra("packageId", "1.0.0.0");
        ThirdPartyAppAuthorizationActivity activity =
                Robolectric.buildActivity(ThirdPartyAppAuthorizationActivity.class, intent).setup().get();
        // the service answers from its job thread
        for (int i = 0; !activity.isFinishing() && i < 500; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        return activity;
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void completeCredentialsAreReturnedToTheApp() throws Exception {
        ThirdPartyAppAuthorizationActivity activity = open("alice");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("https://gd.example.test/com.example.gdapp",
                shadowOf(activity).getResultIntent().getStringExtra("activationUrl"));
        assertEquals("alice", shadowOf(activity).getResultIntent().getStringExtra("userId"));
    }

    @Test
    public void credentialsWithoutAUserCancel() throws Exception {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(open("")).getResultCode());
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        ContainerReset.reset();
    }

    /**
     * Bound to EMAService with no activated Dynamics: the app's personal GD id is kept (SHA-512 of the id with four
     * zero bytes, Base64) in the enrolment data, and the app gets no credentials.
     */
    @Test
    public void thePersonalGdIdIsKeptEvenWithoutDynamicsCredentials() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfileOrCreate(DbEnum.ENROL_DATA));
        Intent intent = new Intent(app, ThirdPartyAppAuthorizationActivity.class)
                .putExtra("appId", "com.example.gdapp").putExtra("gdPersonalDeviceId", "PERSONAL-1");
        ThirdPartyAppAuthorizationActivity activity =
                Robolectric.buildActivity(ThirdPartyAppAuthorizationActivity.class, intent).setup().get();
        // the service answers from its job thread
        for (int i = 0; !activity.isFinishing(); i++) {
            assertTrue("no answer from the service", i < 250);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        byte[] hash = MessageDigest.getInstance("SHA-512").digest(Arrays.copyOf("PERSONAL-1".getBytes(), 14));
        assertEquals(Base64.encodeToString(hash, Base64.NO_WRAP),
                ((EnrolProfile) db.getProfile(DbEnum.ENROL_DATA)).getPersonalGoodDeviceId());
    }
}
