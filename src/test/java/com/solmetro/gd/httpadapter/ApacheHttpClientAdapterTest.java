package com.solmetro.gd.httpadapter;

import static org.junit.Assert.assertEquals;

import com.garrobex.okhttpsupport.cookie.BBCookieJar;
import com.solmetro.gd.apachehttp.impl.client.GDPersistentCookieStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Cookie;

/**
 * Cookies that RequestExecutor hands to the adapter's BBCookieJar go with the next request the GD HTTP client
 * sends (a loopback HTTP server here).
 */
@RunWith(RobolectricTestRunner.class)
public class ApacheHttpClientAdapterTest {

    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
        GDPersistentCookieStore.getInstance().clear();
    }

    @Test
    public void cookieGivenToTheJarIsSentWithTheRequest() throws Exception {
        GDPersistentCookieStore.getInstance().clear();
        AtomicReference<String> sentCookie = new AtomicReference<>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            sentCookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        ApacheHttpClientAdapter adapter = new ApacheHttpClientAdapter();
        adapter.setCookieJar(new BBCookieJar());
        adapter.addCookiesToJar(Collections.singletonList(
                new Cookie.Builder().name("session").value("a1b2").domain("127.0.0.1").path("/").build()));
        adapter.setMethod("GET");
        adapter.executeRequest(url);

        assertEquals(204, adapter.getResponseStatusCode());
        assertEquals("session=a1b2", sentCookie.get());
    }

    @Test
    public void cookieForAUrlWithoutAPortIsKept() throws Exception {
        GDPersistentCookieStore.getInstance().clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

        new ApacheHttpClientAdapter().addCookie("http://127.0.0.1/app", "sid", "42");

        assertEquals("42", GDPersistentCookieStore.getInstance().getCookies().get(0).getValue());
    }
}
