package com.garrobex.intunedeviceinfolib.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garrobex.intunedeviceinfolib.DeviceDataModel;
import com.garrobex.intunedeviceinfolib.IDIServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The Intune device info library reads its device data (MSAL client id, registered device id) from the IDI
 * servers of the entitlement and posts the device id back, moving on from a server that fails and skipping
 * it for half an hour. The servers here are loopback HTTP servers; the GD auth token is refused by the GD
 * runtime stand-in, so requests carry an empty token.
 */
@RunWith(RobolectricTestRunner.class)
public class IDIServiceCommunicationManagerTest {

    private final List<HttpServer> servers = new ArrayList<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void tearDown() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private IDIServer server(int status, String body, int priority) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(Constants.API_CONFIG, exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream request = exchange.getRequestBody()) {
                request.transferTo(in);
            }
            requests.add(exchange.getLocalAddress().getPort() + " " + exchange.getRequestMethod() + " "
                    + exchange.getRequestHeaders().getFirst("X-Auth-Token") + " " + in.toString("UTF-8"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        servers.add(http);
        int port = http.getAddress().getPort();
        return new IDIServer("http://127.0.0.1:" + port, port, priority, 0);
    }

    private static DeviceDataModel fetch(IDIServiceCommunicationManager manager) throws Exception {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> manager.fetchDeviceData(continuation));
    }

    @Test
    public void deviceDataIsReadFromTheFirstServerThatAnswersAndTheDeviceIdPostedThere() throws Exception {
        IDIServiceCommunicationManager manager = new IDIServiceCommunicationManager();
        IDIServer answering = server(200,
                "{\"status\":200,\"clientId\":\"client-9\",\"id\":{\"aaDeviceId\":\"aad-1\"}}", 2);
        IDIServer unavailable = server(503, "", 1);
        manager.getServerManager().addServer(answering);
        manager.getServerManager().addServer(unavailable);

        DeviceDataModel data = fetch(manager);

        assertEquals(200, data.statusCode);
        assertEquals("client-9", data.msalClientId);
        assertEquals("aad-1", data.registeredDeviceId);
        assertSame(answering, manager.getServerManager().getServerToUseForPost());
        assertEquals(2, requests.size());
        assertEquals(servers.get(1).getAddress().getPort() + " GET  ", requests.get(0));

        boolean posted = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> manager.fetchServiceStatus("eas-1,eas-2", "aad-1", continuation));

        assertTrue(posted);
        String put = requests.get(2);
        assertTrue(put, put.startsWith(servers.get(0).getAddress().getPort() + " PUT "));
        JSONObject body = new JSONObject(put.substring(put.indexOf('{')));
        assertEquals("aad-1", body.getString("aaDeviceId"));
        assertEquals("[\"eas-1\",\"eas-2\"]", body.getJSONArray("easIds").toString());
    }

    @Test
    public void failingServersAreSkippedForHalfAnHour() throws Exception {
        IDIServiceCommunicationManager manager = new IDIServiceCommunicationManager();
        IDIServer notFound = server(404, "", 1);
        manager.getServerManager().addServer(notFound);

        DeviceDataModel data = fetch(manager);
        assertEquals(0, data.statusCode);
        assertNull(data.msalClientId);
        assertNull(manager.getServerManager().getServerToUseForPost());
        assertEquals(1, requests.size());

        assertNull(manager.getServerManager().getNextServer());
        boolean posted = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> manager.fetchServiceStatus(null, "aad-1", continuation));
        assertFalse(posted);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(29));
        assertNull(manager.getServerManager().getNextServer());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertSame(notFound, manager.getServerManager().getNextServer());
    }
}
