package com.garrobex.okhttpsupport.cookie;

import static org.junit.Assert.assertEquals;

import com.solmetro.gd.apachehttp.impl.client.GDPersistentCookieStore;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

@RunWith(RobolectricTestRunner.class)
public class BBCookieJarTest {

    @After
    public void tearDown() {
        GDPersistentCookieStore.getInstance().clear();
    }

    @Test
    public void aDomainCookieTheGdClientStoredGoesWithTheRequest() {
        GDPersistentCookieStore.getInstance().clear();
        // The GD HTTP client's cookie specs keep a Domain attribute as sent, with its leading dot.
        BasicClientCookie stored = new BasicClientCookie("sid", "s1");
        stored.setDomain(".example.com");
        stored.setPath("/");
        GDPersistentCookieStore.getInstance().addCookie(stored);
        BasicClientCookie other = new BasicClientCookie("sid", "o1");
        other.setDomain("other.example.org");
        GDPersistentCookieStore.getInstance().addCookie(other);

        List<Cookie> cookies = new BBCookieJar().loadForRequest(HttpUrl.get("https://www.example.com/mdm"));

        assertEquals(1, cookies.size());
        assertEquals("s1", cookies.get(0).value());
    }
}
