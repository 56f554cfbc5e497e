package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.sun.net.httpserver.HttpServer;

import config.ConfigRetriever;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import state.ActivationState;

/**
 * The debug screen's forced refresh ("Reapply") retrieves the configuration again from the
 * management server (a loopback HTTP server here) on a device owner that already applied it.
 */
@RunWith(RobolectricTestRunner.class)
public class UserRefreshJobTest {

    private HttpServer server;
    private final Map<String, String> profiles = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/profile", exchange -> {
            String body = profiles.get(exchange.getRequestURI().getQuery().replaceAll(".*uuid=([^&]*).*", "$1"));
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ServiceContainer.getInstance().getPlatformManager().resetState();
        ContainerReset.reset();
    }

    private static String wifi(String groupId, String signature, String ssid) {
        return "<communication groupId=\"" + groupId + "\" signature=\"" + signature + "\"><items>"
                + item("generic.ssid", ssid) + item("security.x", "personal") + item("security.x.personal.type", "WPA")
                + item("security.x.personal.password", "correct horse") + "</items></communication>";
    }

    private static String item(String id, String value) {
        return "<item><itemId>" + id + "</itemId><stringValue><value>" + value + "</value></stringValue></item>";
    }

    private static int networks(WifiManager wifi, String ssid) {
        int count = 0;
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"")) {
                count++;
            }
        }
        return count;
    }

    /** A Wi-Fi profile the server no longer sends is still removed after a forced refresh, and the one it sends stays managed. */
    @Test
    public void forcedRefreshKeepsTheAppliedWifiProfilesManaged() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setToken("0a1b-2c3d");
        directBoot.setManagementServerUrls(Collections.singletonList("http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + "/tenant/mdm"));
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        db.saveProfile(db.loadProfile(DbEnum.SERVER_CAPABILITIES));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class)).setDeviceOwner(
                new ComponentName(RuntimeEnvironment.getApplication(),
                        "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        // The client as it starts on the activated device owner.
        ContainerReset.reset();
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        db = ServiceContainer.getInstance().getDb();
        profiles.put("wifiProfiles", "<communicationProfiles>" + wifi("office-wifi", "w1", "Office")
                + wifi("lab-wifi", "l1", "Lab") + "</communicationProfiles>");
        new ConfigRetriever(false).retrieve();
        assertEquals(1, networks(wifi, "Lab"));

        // The server no longer sends the lab network.
        profiles.put("wifiProfiles", "<communicationProfiles>" + wifi("office-wifi", "w1", "Office") + "</communicationProfiles>");
        Intent intent = new Intent();
        intent.putExtra("forceRefresh", true);
        new UserRefreshJob(intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }, JobPriority.NORMAL).computeResult();

        assertEquals(0, networks(wifi, "Lab"));
        assertEquals(1, networks(wifi, "Office"));
        assertNotNull(db.findProfile("office-wifi", DbEnum.WIFI));
    }
}
