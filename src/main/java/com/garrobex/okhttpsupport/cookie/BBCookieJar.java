package com.garrobex.okhttpsupport.cookie;

import org.apache.http.impl.cookie.BasicClientCookie;
import com.solmetro.gd.apachehttp.impl.client.GDPersistentCookieStore;
import com.solmetro.gd.cookies.CookieManager;
import com.solmetro.gd.cookiesimpl.CookieManagerImpl;

import java.util.Date;

import okhttp3.Cookie;
import okhttp3.CookieJar;

public class BBCookieJar implements CookieJar {

    private CookieManager cookieStore = null;

    public BBCookieJar() {
        cookieStore = CookieManagerImpl.getInstance();
    }

    public void saveCookie(Cookie cookie) {
        cookieStore.getClass();

        BasicClientCookie gdCookie = new BasicClientCookie(cookie.name(), cookie.value());

        // Session cookies get no expiry date; expiresAt() is milliseconds since the epoch, the
        // unit Date expects.
        if (cookie.persistent())
            gdCookie.setExpiryDate(new Date(cookie.expiresAt()));
        gdCookie.setDomain(cookie.domain());
        gdCookie.setSecure(cookie.secure());
        gdCookie.setPath(cookie.path());

        // HttpOnly is kept only as an attribute with the value true.
        if (cookie.httpOnly())
            gdCookie.setAttribute("httponly", "true");

        GDPersistentCookieStore.getInstance().addCookie(gdCookie);
    }
}
