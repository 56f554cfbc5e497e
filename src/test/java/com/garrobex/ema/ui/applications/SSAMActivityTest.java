package com.garrobex.ema.ui.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.net.http.SslError;
import android.os.ResultReceiver;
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
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.uiservicecontract.SSAMCertData;
import com.garrobex.ema.uiservicecontract.SSAMStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.cert.X509Certificate;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tls.FixedCertTrustManagerTest;

/**
 * The self-service app store page over a bound service that answers APP_SSAM_PAGE_STATE as
 * EMAService does: the page's address, opened at the app of the deep link when there is one.
 */
@RunWith(RobolectricTestRunner.class)
public class SSAMActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SSAMActivity open(String pageUrl, String appId) {
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("dispatch") && StateKey.APP_SSAM_PAGE_STATE.getValue().equals(args[0])) {
                        Bundle reply = new Bundle();
                        reply.putParcelable(StateKey.APP_SSAM_PAGE_STATE.name(), new SSAMStateData(pageUrl));
                        ((ResultReceiver) args[2]).send(0, reply);
                    } else if (method.getName().equals("verifySsamUrl")) {
                        Bundle reply = new Bundle();
                        reply.putParcelable("key_result_verify_ssam_url", new SSAMCertData(((Bundle) args[0]).getString("ssam_verify_url"), false));
                        ((ResultReceiver) args[1]).send(0, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        Intent intent = new Intent(app, SSAMActivity.class);
        if (appId != null) {
            intent.putExtra("appId", appId);
        }
        SSAMActivity activity = Robolectric.buildActivity(SSAMActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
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

    @Test
    public void aCertificateTheServiceRefusesShowsTheValidationError() throws Exception {
        SSAMActivity activity = open("https://uem.example.test/ssam?t=1", null);
        KeyPair keys = FixedCertTrustManagerTest.rsa();
        X509Certificate certificate = FixedCertTrustManagerTest.issue("CN=uem.example.test", "CN=uem.example.test", keys,
                keys.getPrivate(), false);
        WebView webView = activity.findViewById(R.id.ssam_web_view);
        SslError error = new SslError(SslError.SSL_UNTRUSTED, certificate, loadedUrl(activity));

        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler(), error);
        shadowOf(Looper.getMainLooper()).idle();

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
