package com.garrobex.ema.ui.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.net.http.SslError;
import android.net.Uri;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.emalib.util.ErrorCode;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import app.ContainerReset;
import app.ActivatedDevice;
import app.ServiceContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tls.FixedCertTrustManagerTest;

/**
 * The self-service app store page over the bound EMAService, whose APP_SSAM_PAGE_STATE is the page's address the
 * server configured (stored in the MA config profile): opened at the app of the deep link when there is one.
 */
@RunWith(RobolectricTestRunner.class)
public class SSAMActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ContainerReset.reset();
    }

    private SSAMActivity open(String pageUrl, String appId) {
        Db db = ServiceContainer.getInstance().getDb();
        MaConfigDataProfile maConfig = db.loadProfile(DbEnum.MACONFIG_DATA);
        maConfig.setSSAMUrl(pageUrl);
        db.saveProfile(maConfig);
        Intent intent = new Intent(app, SSAMActivity.class);
        if (appId != null) {
            intent.putExtra("appId", appId);
        }
        SSAMActivity activity = Robolectric.buildActivity(SSAMActivity.class, intent).setup().get();
        // The service's answer is posted to the main looper once its state job has it: the page loads or an error shows.
        for (long end = System.currentTimeMillis() + 10000; loadedUrl(activity) == null
                && ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return activity;
    }

    private static String loadedUrl(SSAMActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.ssam_web_view)).getLastLoadedUrl();
    }

    @Test
    public void loadsTheStorePageAtTheLinkedApp() {
        assertEquals("https://uem.example.test/ssam?t=1&app=com.example.mail",
                loadedUrl(open("https://uem.example.test/ssam?t=1", "com.example.mail")));
        assertEquals("https://uem.example.test/ssam?t=1", loadedUrl(open("https://uem.example.test/ssam?t=1", null)));
    }

    @Test
    public void emptyPageAddressShowsAnError() {
        SSAMActivity activity = open("", null);
        assertNull(loadedUrl(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ErrorCode.UNKNOWN_ERROR.getErrorMessage(activity.getResources()),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** EMAService's verify job asks the management server (its tenant uem) about the page's address; the server refuses it. */
    @Test
    public void aCertificateTheServiceRefusesShowsTheValidationError() throws Exception {
        List<String> asked = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/", exchange -> {
            asked.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        Db db = ActivatedDevice.servedBy(server);
        SSAMActivity activity = open("https://uem.example.test/ssam?t=1", null);
        KeyPair keys = FixedCertTrustManagerTest.rsa();
        X509Certificate certificate = FixedCertTrustManagerTest.issue("CN=uem.example.test", "CN=uem.example.test", keys,
                keys.getPrivate(), false);
        WebView webView = activity.findViewById(R.id.ssam_web_view);
        SslError error = new SslError(SslError.SSL_UNTRUSTED, certificate, loadedUrl(activity));

        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler(), error);
        try {
            for (long end = System.currentTimeMillis() + 10000; ShadowToast.getTextOfLatestToast() == null
                    && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            server.stop(0);
        }

        assertEquals(asked.toString(), List.of("/tenant/mdm/ssamUrl/verify?url=https://uem.example.test/ssam?t=1"), asked);
        assertEquals(activity.getString(R.string.certificate_validation_error), ShadowToast.getTextOfLatestToast());
        // The refused certificate is not trusted on the next error.
        boolean[] proceeded = new boolean[1];
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, error);
        assertFalse(proceeded[0]);
    }

    /** The store page itself answering an HTTP error hides the page behind the error; a failed sub-resource does not. */
    @Test
    public void storePageHttpErrorShowsAnErrorAndHidesThePage() {
        SSAMActivity activity = open("https://uem.example.test/ssam/index.jsp?t=1", null);
        WebView webView = activity.findViewById(R.id.ssam_web_view);
        WebResourceResponse serverError = new WebResourceResponse("text/html", "UTF-8", 500, "Server Error", null, null);

        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request("https://uem.example.test/ssam/logo.png"), serverError);
        assertEquals(View.VISIBLE, webView.getVisibility());
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request(loadedUrl(activity)), serverError);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ErrorCode.UNKNOWN_ERROR.getErrorMessage(activity.getResources()),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void backLeavesWhenThePageCannotGoBack() {
        SSAMActivity activity = open("https://uem.example.test/ssam?t=1", null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * A store page's market link opens the Play Store at the app; without a Play Store the page loads the app's Play
     * Store web page instead. Other links stay in the page.
     */
    @Test
    public void marketLinkOpensThePlayStoreOrItsWebPage() {
        SSAMActivity activity = open("https://uem.example.test/ssam/index.jsp?t=1", null);
        WebView webView = activity.findViewById(R.id.ssam_web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        shadowOf(app).checkActivities(true);

        assertFalse(client.shouldOverrideUrlLoading(webView, request("market://details?id=com.example.mail")));
        assertEquals("http://play.google.com/store/apps/details?id=com.example.mail", loadedUrl(activity));

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.mail"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=com.example.mail")));
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://uem.example.test/ssam/app.jsp")));
    }
}
