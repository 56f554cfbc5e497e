package com.solmetro.gd.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * OkHttp calls intercepted by the GD RequestProcessor run on the GD HTTP engine (RequestExecutor over
 * ApacheHttpClientAdapter over GDHttpClient) against a loopback server, and come back as OkHttp responses.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestProcessorTest {

    private HttpServer server;
    private final List<String> received = new ArrayList<>();
    private RequestProcessor processor;
    private OkHttpClient client;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        processor = new RequestProcessor();
        client = new OkHttpClient.Builder().addInterceptor(processor::intercept).build();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    public void postGoesToTheServerAndItsAnswerComesBackAsTheCallsResponse() throws IOException {
        server.createContext("/report", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + exchange.getRequestHeaders().getFirst("X-Device") + " "
                    + exchange.getRequestHeaders().getFirst("Cookie") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.getResponseHeaders().add("X-Reply", "stored");
            answer(exchange, 201, "ok:1");
        });

        Request request = new Request.Builder().url(url("/report")).header("X-Device", "d7").header("Cookie", "sid=42")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"a\":1}")).build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals(List.of("POST application/json; charset=utf-8 d7 sid=42 {\"a\":1}"), received);
            assertEquals(201, response.code());
            assertEquals("stored", response.header("X-Reply"));
            assertEquals("text/plain", response.body().contentType().toString());
            assertEquals("ok:1", response.body().string());
        }
    }

    @Test
    public void postBodyOfUnknownLengthGoesToTheServer() throws IOException {
        server.createContext("/upload", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, 200, "ok");
        });
        RequestBody body = new RequestBody() {
            @Override public MediaType contentType() { return MediaType.parse("text/plain"); }
            @Override public void writeTo(BufferedSink sink) throws IOException { sink.writeUtf8("log-1"); }
        };

        try (Response response = client.newCall(new Request.Builder().url(url("/upload")).post(body).build()).execute()) {
            assertEquals(200, response.code());
            assertEquals(List.of("log-1"), received);
        }
    }

    @Test
    public void challengedCallIsSentAgainWithTheClientAuthenticatorsCredentials() throws IOException {
        server.createContext("/secure", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            received.add(String.valueOf(authorization));
            if (authorization == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"uem\"");
                answer(exchange, 401, "who?");
            } else {
                answer(exchange, 200, "welcome");
            }
        });
        client = new OkHttpClient.Builder().addInterceptor(processor::intercept)
                .authenticator((route, response) -> response.request().newBuilder()
                        .header("Authorization", "Basic dTpw").build())
                .build();
        processor.setClient(client);

        try (Response response = client.newCall(new Request.Builder().url(url("/secure")).build()).execute()) {
            assertEquals(List.of("null", "Basic dTpw"), received);
            assertEquals(200, response.code());
            assertEquals("welcome", response.body().string());
        }
    }

    @Test
    public void cancelledCallIsNotSent() {
        server.createContext("/report", exchange -> {
            received.add(exchange.getRequestMethod());
            answer(exchange, 200, "ok");
        });
        Call call = client.newCall(new Request.Builder().url(url("/report")).build());
        call.cancel();
        assertThrows(IOException.class, call::execute);
        assertEquals(List.of(), received);
    }

    @Test
    public void callCancelledWhileWaitingBehindARunningCallIsNotSent() throws Exception {
        CountDownLatch slowArrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/slow", exchange -> {
            slowArrived.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            answer(exchange, 200, "slow");
        });
        server.createContext("/report", exchange -> {
            received.add(exchange.getRequestMethod());
            answer(exchange, 200, "ok");
        });
        Thread running = new Thread(() -> execute(client.newCall(new Request.Builder().url(url("/slow")).build())));
        running.start();
        assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
        Call waiting = client.newCall(new Request.Builder().url(url("/report")).build());
        Thread waiter = new Thread(() -> execute(waiting));
        waiter.start();
        // The running call's request holds the processor, so the second call waits in the interceptor.
        for (int i = 0; i < 1000 && waiter.getState() != Thread.State.BLOCKED; i++) {
            Thread.sleep(10);
        }

        waiting.cancel();
        release.countDown();
        running.join(10000);
        waiter.join(10000);

        assertEquals(List.of(), received);
    }

    private static void execute(Call call) {
        try {
            call.execute().close();
        } catch (IOException e) {
            // a cancelled call fails
        }
    }

    @Test
    public void concurrentCallsEachGetTheirOwnResponse() throws Exception {
        server.createContext("/item", exchange -> answer(exchange, 200, exchange.getRequestURI().getQuery()));
        List<String> mismatches = java.util.Collections.synchronizedList(new ArrayList<>());
        List<Thread> callers = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            String query = "n=" + i;
            Thread caller = new Thread(() -> {
                try (Response response = client.newCall(new Request.Builder().url(url("/item?" + query)).build()).execute()) {
                    String body = response.body().string();
                    if (!query.equals(body)) {
                        mismatches.add(query + " got " + body);
                    }
                } catch (IOException | RuntimeException e) {
                    mismatches.add(query + " failed: " + e);
                }
            });
            callers.add(caller);
            caller.start();
        }
        for (Thread caller : callers) {
            caller.join(30000);
        }

        assertEquals(List.of(), mismatches);
    }

    @Test
    public void errorStatusIsAResponseButAnUnreachableServerFailsTheCall() throws IOException {
        server.createContext("/gone", exchange -> answer(exchange, 503, "busy"));
        try (Response response = client.newCall(new Request.Builder().url(url("/gone")).build()).execute()) {
            assertEquals(503, response.code());
            assertEquals("busy", response.body().string());
        }

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Request unreachable = new Request.Builder().url("http://127.0.0.1:" + closedPort + "/x").build();
        try {
            client.newCall(unreachable).execute();
            fail("a call to a closed port returned a response");
        } catch (ConnectException expected) {
        }
    }
}
