// Stand-in for the management server's discovery service (not rebuilt here): a plain HTTP server on
// loopback that answers the client's discovery and feedback requests with the XML the client parses.
package mdmserver;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInMdmServer {
    public static final String DISCOVERY_PATH = "/discoveryPoxmlServlet/discoveryMdmInput";
    public static final String FEEDBACK_PATH = "/discoveryPoxmlServlet/discoveryMdmFeedback";

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public StandInMdmServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(DISCOVERY_PATH, exchange -> answer(exchange, discoveryResponse()));
        server.createContext(FEEDBACK_PATH, exchange -> answer(exchange, ""));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL of this server, e.g. http://127.0.0.1:40123/ */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** Bodies of the requests received so far, in order. */
    public List<String> getRequests() {
        return requests;
    }

    /**
     * One configuration whose activation info names this server as the management server (bcp
     * address), as the client reads it: Base64 of a JSON object with an endpointInfo array.
     */
    private String discoveryResponse() {
        String json = "{\"endpointInfo\":\"[{\\\"serverAddress\\\":\\\"bcp://"
                + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/mdm\\\"}]\"}";
        String activationInfo = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return "<responseInfo><responseCode>200</responseCode><validResponse><config><id>standin-config</id>"
                + "<activationInfo>" + activationInfo + "</activationInfo></config></validResponse></responseInfo>";
    }

    private void answer(HttpExchange exchange, String body) throws IOException {
        requests.add(read(exchange.getRequestBody()));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
