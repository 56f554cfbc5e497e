package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.device2.NetworkException;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import logging.AuditListener;
import logging.AuditLogger;

@RunWith(RobolectricTestRunner.class)
public class FailoverHttpClientTest {

    private HttpServer server;
    private String liveUrl;
    private String deadUrl;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/status", exchange -> {
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/tenant/mdm/missing", exchange -> {
            byte[] body = "no such thing".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/tenant/mdm/gone", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        liveUrl = "http://" + loopback + ":" + server.getAddress().getPort() + "/tenant/mdm";
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        deadUrl = "http://" + loopback + ":" + closedPort + "/tenant/mdm";
    }

    @After
    public void tearDown() {
        server.stop(0);
        AuditLogger.getInstance().setListener(null);
    }

    private static FailoverHttpClient client(ServerConfig... endpoints) throws Exception {
        return new FailoverHttpClient(AuthType.AuthMode.Customized, endpoints, null, null, null);
    }

    @Test
    public void requestFailsOverToTheNextServerAndPutsItFirst() throws Exception {
        ServerConfig dead = new ServerConfig(deadUrl, null, null);
        ServerConfig live = new ServerConfig(liveUrl, null, null);
        ServerConfig[] endpoints = {dead, live};

        HttpResult result = client(endpoints).request("status", FailoverHttpClient.HttpMethod.GET, new HashMap<>());

        assertEquals(200, result.statusCode);
        assertEquals("ok", new String(result.body, StandardCharsets.UTF_8));
        assertSame(live, endpoints[0]);
        assertSame(dead, endpoints[1]);
    }

    @Test
    public void errorStatusesComeBackWithTheirBody() throws Exception {
        HttpResult result = client(new ServerConfig(liveUrl, null, null))
                .request("missing", FailoverHttpClient.HttpMethod.GET, new HashMap<>());

        assertEquals(404, result.statusCode);
        assertEquals("no such thing", new String(result.body, StandardCharsets.UTF_8));
    }

    @Test
    public void anErrorStatusWithoutBodyComesBackAsItsStatus() throws Exception {
        HttpResult result = client(new ServerConfig(liveUrl, null, null))
                .request("gone", FailoverHttpClient.HttpMethod.GET, new HashMap<>());

        assertEquals(404, result.statusCode);
    }

    @Test
    public void aPathRepeatingTheServersPrefixIsNotDoubled() throws Exception {
        HttpResult result = client(new ServerConfig(liveUrl, null, null))
                .request("/mdm/status", FailoverHttpClient.HttpMethod.GET, new HashMap<>());

        assertEquals(200, result.statusCode);
    }

    @Test
    public void aTenantNamedLikePartOfTheHostKeepsItsPathPrefix() throws Exception {
        server.createContext("/local/mdm/status", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        String url = "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort() + "/local/mdm";

        HttpResult result = client(new ServerConfig(url, null, null))
                .request("/mdm/status", FailoverHttpClient.HttpMethod.GET, new HashMap<>());

        assertEquals(200, result.statusCode);
    }

    @Test
    public void whenEveryServerIsDownTheNetworkErrorReachesTheCaller() throws Exception {
        try {
            client(new ServerConfig(deadUrl, null, null)).request("status", FailoverHttpClient.HttpMethod.GET, new HashMap<>());
            fail("no server answered");
        } catch (NetworkException expected) {
            // recoverable: the caller may retry later
        }
    }

    @Test
    public void communicationSessionsReachTheAuditListener() throws Exception {
        List<String> audited = new ArrayList<>();
        AuditLogger.getInstance().setListener(new AuditListener() {
            public void onFlagCritical(int severity, boolean overallResult, String message) { audited.add(message); }
            public void onFlagCleared(int severity, boolean overallResult, String message) { audited.add(message); }
            public void onFlagChanged(int severity, boolean overallResult, String message) { audited.add(message); }
            public void onFlagWarning(int severity, boolean overallResult, String message) { audited.add(message); }
            public void onFlagError(int severity, boolean overallResult, String message) { audited.add(message); }
        });

        client(new ServerConfig(liveUrl, null, null)).request("status", FailoverHttpClient.HttpMethod.GET, new HashMap<>());

        assertTrue(audited.toString(), audited.stream().anyMatch(m -> m.startsWith("Communication session established to")));
    }
}
