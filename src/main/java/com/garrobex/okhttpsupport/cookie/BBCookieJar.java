/*
 * Bridges OkHttp's cookie handling to the process-wide GDPersistentCookieStore. Saving converts
 * each OkHttp cookie into an Apache BasicClientCookie, and loading converts every stored cookie
 * back. Loading then keeps only the cookies that are unexpired, have a domain and match the
 * request URL. The httpOnly and hostOnly flags have no Apache counterpart, so they travel as
 * string attributes set to "true".
 */
package com.garrobex.okhttpsupport.cookie;

import org.apache.http.impl.cookie.BasicClientCookie;
import com.solmetro.gd.apachehttp.impl.client.GDPersistentCookieStore;
import com.solmetro.gd.cookies.CookieManager;
import com.solmetro.gd.cookiesimpl.CookieManagerImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class BBCookieJar implements CookieJar {

    private CookieManager cookieStore = null;

    public BBCookieJar() {
        cookieStore = CookieManagerImpl.getInstance();
    }

    /**
     * Name, value, domain, path and secure flag copy across directly; the result is added to the
     * shared persistent store that loadForRequest reads.
     */
    public void saveCookie(Cookie cookie) {
        cookieStore.getClass();

        BasicClientCookie gdCookie = new BasicClientCookie(cookie.name(), cookie.value());

        // Session cookies get no expiry date, so on load no expiresAt is set and the rebuilt
        // OkHttp cookie is non-persistent again.
        if (cookie.persistent())
            gdCookie.setExpiryDate(new Date(cookie.expiresAt()));
        gdCookie.setDomain(cookie.domain());
        gdCookie.setSecure(cookie.secure());
        gdCookie.setPath(cookie.path());

        if (cookie.httpOnly())
            gdCookie.setAttribute("httponly", "true");

        // Host-only is kept the same way, as an attribute with the value true.
        if (cookie.hostOnly())
            gdCookie.setAttribute("hostonly", "true");

        GDPersistentCookieStore.getInstance().addCookie(gdCookie);
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // The url is not used here: every cookie is stored as is, and host scoping comes from each
        // cookie's own domain and host-only flag.
        for (Cookie cookie : cookies)
            saveCookie(cookie);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        Date now = new Date();
        // The store holds cookies for every host, so each is rebuilt and tested against url
        // individually.
        for (org.apache.http.cookie.Cookie gdCookie : GDPersistentCookieStore.getInstance().getCookies()) {
            // Cookie.Builder.build requires a domain, so a domain-less entry would throw rather
            // than be skipped later.
            if (gdCookie.isExpired(now) || gdCookie.getDomain() == null)
                continue;
            Cookie.Builder builder = new Cookie.Builder()
                    .name(gdCookie.getName())
                    .value(gdCookie.getValue())
                    .path(gdCookie.getPath() != null ? gdCookie.getPath() : "/");
            // The builder takes a bare host, so a leading dot is dropped: ".example.org" becomes
            // "example.org".
            String domain = gdCookie.getDomain().startsWith(".") ? gdCookie.getDomain().substring(1) : gdCookie.getDomain();
            // The "hostonly" attribute written by saveCookie selects exact-host matching; without
            // it the cookie also matches subdomains.
            if (gdCookie instanceof BasicClientCookie && "true".equals(((BasicClientCookie) gdCookie).getAttribute("hostonly")))
                builder.hostOnlyDomain(domain);
            else
                builder.domain(domain);
            if (gdCookie.getExpiryDate() != null)
                builder.expiresAt(gdCookie.getExpiryDate().getTime());
            if (gdCookie.isSecure())
                builder.secure();
            if (gdCookie instanceof BasicClientCookie && "true".equals(((BasicClientCookie) gdCookie).getAttribute("httponly")))
                builder.httpOnly();
            Cookie cookie = builder.build();
            // Cookie.matches applies OkHttp's domain, path and secure checks, so, for example, a
            // secure cookie is left out of a plain http request.
            if (cookie.matches(url))
                cookies.add(cookie);
        }
        return cookies;
    }
}
