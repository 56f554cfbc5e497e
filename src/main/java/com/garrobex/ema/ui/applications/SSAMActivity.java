/*
 * Shows a web page whose URL comes from the service through SSAMViewModel, optionally narrowed to
 * one app by an "appId" intent extra. When the WebView reports a TLS error, the page's certificate
 * is extracted and the load proceeds only if that URL was already confirmed with an equal
 * certificate. Otherwise the certificate is parked as pending, the service is asked to verify the
 * URL, and the load is cancelled. A positive verdict moves the certificate to the verified set and
 * reloads the state, which loads the page again. Market links are handed to an external app, and
 * Back walks the web history before leaving.
 */
package com.garrobex.ema.ui.applications;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.NavigationBarActivity;
import com.garrobex.ema.ui.Resource;
import com.garrobex.ema.uiservicecontract.SSAMCertData;
import com.garrobex.ema.uiservicecontract.SSAMStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mobilefusion.client.R;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import logging.ReportLogger;
import dialogs.DialogOptions;

/**
 * Receives page-state results from the view model's state live data through onChanged.
 */
public class SSAMActivity extends NavigationBarActivity implements Observer<Resource<SSAMStateData>> {

    private final ReportLogger logger = ReportLogger.getInstance();
    private WebView webView;

    private SSAMViewModel viewModel;
    private String appId = null;
    /**
     * Each URL here has a matching entry in verifiedCertificates, and both are needed before a TLS
     * error is allowed to proceed.
     */
    private final Set<String> verifiedUrls = new HashSet<>();
    private final Map<String, X509Certificate> verifiedCertificates = new HashMap<>();
    /**
     * Certificates waiting for a service verdict, keyed by the same URL string that is sent to
     * verifySsamUrl.
     */
    private final Map<String, X509Certificate> pendingCertificates = new HashMap<>();
    /**
     * Enabled from the start so Back goes to handleBack, which walks the web history first.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            handleBack();
        }
    };

    private void readAppId(Intent intent) {
        // Reset first so that an intent without the extra clears the app left over from an earlier
        // intent.
        appId = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("appId")) {
                appId = bundle.getString("appId");
            }
        }
    }

    /**
     * The value returned by getCertificate is used as the URL key. When enabled, that URL's
     * pending certificate becomes verified and the state is reloaded so the page is requested
     * again; a verdict with no pending certificate only reloads.
     */
    private void handleCertResult(Resource<SSAMCertData> state) {
        if (state.getData().isEnabled()) {
            String url = state.getData().getCertificate();
            X509Certificate certificate = pendingCertificates.remove(url);
            if (certificate != null) {
                verifiedUrls.add(url);
                verifiedCertificates.put(url, certificate);
            }
            viewModel.reloadState();

        } else {
            Toast.makeText(this, R.string.certificate_validation_error, Toast.LENGTH_SHORT).show();
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Clears cached responses, including disk files, so every start of the activity loads
        // fresh content.
        webView.clearCache(true);
        WebSettings settings = webView.getSettings();
        // Script, DOM storage and database access let the page run; wide viewport with overview
        // mode fits it to the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            private boolean openMarketUrl(String url) {
                // Check for market:// scheme, which intercepts urls like "market://details?id=appid".
                // If no launcher exists, load the Play Store website with request:
                // "http://play.google.com/store/apps/details?id=appid"
                if (Uri.parse(url).getScheme()
                        .equals("market")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException exception) {
                        Uri uri = Uri.parse(url);
                        webView.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());

                        return false;
                    }
                } else {
                    return false;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only failures of the main page, a URL containing "ssam/index.jsp", show the
                // error dialog and hide the view; subresource errors are just passed on.
                if (request.getUrl().toString().contains("ssam/index.jsp")) {
                    showErrorDialog(ErrorCode.UNKNOWN_ERROR.getErrorMessage(getResources()));
                    webView.setVisibility(View.INVISIBLE);
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Same main-page rule as for network errors, applied to HTTP error responses.
                if (request.getUrl().toString().contains("ssam/index.jsp")) {
                    showErrorDialog(ErrorCode.UNKNOWN_ERROR.getErrorMessage(getResources()));
                    webView.setVisibility(View.INVISIBLE);
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // Proceed only for URLs whose presented certificate was confirmed by the service; otherwise ask for verification.
                X509Certificate x509Certificate = null;
                try {

                    SslCertificate cert = error.getCertificate();
                    // SslCertificate.saveState keeps the encoded certificate bytes under
                    // "x509-certificate". They are parsed back into an X509Certificate so it can
                    // be compared by equals with the stored one.
                    Bundle bundle = SslCertificate.saveState(cert);

                    byte[] bytes = bundle.getByteArray("x509-certificate");
                    if (bytes != null) {
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        x509Certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                    }
                    if (x509Certificate != null) {
                        // An expired or not-yet-valid certificate throws a CertificateException
                        // subclass, which lands in the catch and cancels the load.
                        x509Certificate.checkValidity();
                        String url = view.getUrl();
                        // Both the URL and the exact certificate must match, so a changed
                        // certificate on a verified URL goes back through verification.
                        if (verifiedUrls.contains(url) && x509Certificate.equals(verifiedCertificates.get(url))) {
                            handler.proceed();
                        } else {
                            pendingCertificates.put(url, x509Certificate);
                            viewModel.verifySsamUrl(url);
                            // The load stops now; after a positive verdict, reloadState triggers a
                            // fresh load that takes the proceed branch.
                            handler.cancel();
                        }
                        return;
                    }
                } catch (CertificateException e) {
                    handler.cancel();
                }

                // Reached when the error carries no certificate bytes or parsing failed, so the
                // load is cancelled.
                handler.cancel();
            }

            // Both overloads go through openMarketUrl, this one for the request-based callback and
            // the next for the older string-based one.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                return openMarketUrl(request.getUrl()
                        .toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                return openMarketUrl(url);
            }
        });
    }

    @Override
    protected DialogOptions getNavConfig() {
        DialogOptions config = new DialogOptions();
        config.setMessageResId(R.layout.ssam_web_applications);
        config.setTitleResId(R.string.assigned_work_apps_title);
        config.setSubtitle("applications_help");
        config.setCancelable(false);
        return config;
    }


    @Override
    public void onChanged(Resource<SSAMStateData> result) {
        if (result != null && result.isSuccess()) {
            String url = result.getData().getState();
            if (!TextUtils.isEmpty(url)) {
                if (!TextUtils.isEmpty(appId)) {
                    logger.log(ReportLogger.debugLevel, getClass(), "Add param to SSAM uri to show specific app details: " + appId);
                    url = url.concat("&app=" + appId);
                }
                webView.loadUrl(url);
            } else {
                showErrorDialog(ErrorCode.UNKNOWN_ERROR.getErrorMessage(getResources()));
            }

        } else {
            // A failed state request is only logged, with no dialog shown.
            logger.log(ReportLogger.warningLevel, getClass(),
                    "Failed to load SSAM data with error " + (result != null ? result.getErrorMessage() : null));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before setupWebView and before either live data can deliver a result.
        webView = findViewById(R.id.ssam_web_view);

        // try to get appId from the intent
        readAppId(getIntent());

        setupWebView();

        // The view model is scoped to this activity, and both observers use the activity as
        // lifecycle owner.
        viewModel = new ViewModelProvider(this).get(SSAMViewModel.class);
        viewModel.getStateLiveData()
                .observe(this, this);

        viewModel.getCertLiveData()
                .observe(this, this::handleCertResult);

        getOnBackPressedDispatcher().addCallback(backCallback);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-reads the app extra and reloads the state so the page is loaded again with the new
        // app parameter.
        readAppId(intent);
        viewModel.reloadState();
    }

    public void handleBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // Disabling the callback lets the dispatcher's default handling close the activity; it
            // stays disabled afterwards.
            backCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    }
}
