package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.device2.NetworkException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectTunnelTest {

    /** A one-shot proxy on loopback: reads the request head, answers with statusLine, returns the head. */
    private static Future<List<String>> proxy(ServerSocket server, String statusLine) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        return executor.submit(() -> {
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                List<String> head = new ArrayList<>();
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    head.add(line);
                }
                OutputStream out = client.getOutputStream();
                out.write((statusLine + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return head;
            }
        });
    }

    private static ClientIdentity identityFor(ServerSocket server) {
        ClientIdentity identity = new ClientIdentity(InetAddress.getLoopbackAddress().getHostAddress(),
                Integer.toString(server.getLocalPort()), "origin-7", "tenant-42", "/mdm");
        identity.getHeaders().put("Perimeter-Id: ", "perimeter-1");
        identity.getHeaders().put("Correlation-Id: ", "corr-1");
        return identity;
    }

    @Test
    public void proxySettingsOpenATunnelWithTheirConnectHeaders() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<List<String>> request = proxy(server, "HTTP/1.1 200 Connection established");
            Socket tunnel = new HttpConnectTunnel(identityFor(server)).createTunnelSocket("https");

            assertTrue(tunnel.isConnected());
            List<String> head = request.get();
            assertEquals("CONNECT unknown:" + server.getLocalPort() + " HTTP/1.1", head.get(0));
            assertTrue(head.contains("Host: unknown:" + server.getLocalPort()));
            assertTrue(head.contains("Tenant-Id: tenant-42"));
            assertTrue(head.contains("Origin-Server-Id: origin-7"));
            assertTrue(head.contains("Perimeter-Id: perimeter-1"));
            assertTrue(head.contains("Correlation-Id: corr-1"));
            tunnel.close();
        }
    }

    @Test
    public void plainHttpTunnelNamesTheOriginServerOnly() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<List<String>> request = proxy(server, "HTTP/1.0 204 No Content");
            new HttpConnectTunnel(identityFor(server)).createTunnelSocket("http").close();

            List<String> head = request.get();
            assertEquals("CONNECT origin-7:" + server.getLocalPort() + " HTTP/1.1", head.get(0));
            assertEquals(3, head.size());
        }
    }

    @Test
    public void aStatusLineWithoutReasonPhraseOpensTheTunnel() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxy(server, "HTTP/1.1 200");
            Socket tunnel = new HttpConnectTunnel(identityFor(server)).createTunnelSocket("https");

            assertTrue(tunnel.isConnected());
            tunnel.close();
        }
    }

    @Test
    public void refusedTunnelsFailAndTemporaryOnesCarryANetworkException() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxy(server, "HTTP/1.1 407 Proxy Authentication Required");
            try {
                new HttpConnectTunnel(identityFor(server)).createTunnelSocket("https");
                fail("a 407 must not open a tunnel");
            } catch (IOException e) {
                assertEquals(null, e.getCause());
            }
        }
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxy(server, "HTTP/1.1 408 Request Timeout");
            try {
                new HttpConnectTunnel(identityFor(server)).createTunnelSocket("https");
                fail("a 408 must not open a tunnel");
            } catch (IOException e) {
                assertTrue(e.getCause() instanceof NetworkException);
            }
        }
    }

    @Test
    public void withoutProxySettingsNothingIsTunnelled() throws Exception {
        assertEquals(null, new HttpConnectTunnel(null).createTunnelSocket("https"));
    }
}
