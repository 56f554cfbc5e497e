/*
 * Shows a help page from the app's bundled HTML assets in a web view, reusing the parent
 * activity's action bar, menu and activation-state handling. onCreate picks an asset folder that
 * best matches the system locale and loads "<HelpPath>.html" from it, falling back to en_US. After
 * each page loads, the web client hides elements styled ".mdm" when the inherited nonMdmActivation
 * flag is set, and it keeps link navigation inside the web view.
 */
package com.garrobex.ema.ui.help;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.brarovia.mobilefusion.client.R;

import java.io.IOException;
import java.util.Locale;

import logging.ReportLogger;

public class HelpActivity extends HelpNoWebviewActivity
{
    private final ReportLogger logger3 = ReportLogger.getInstance();

    /**
     * The parent onCreate calls bindHelpText, which would read HelpTitle and HelpBody extras that
     * this screen's intent does not carry. Leaving it empty avoids that.
     */
    @Override
    protected void bindHelpText()
    {
        // the help text is shown in the web view instead
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.help);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        String locale = Resources.getSystem().getConfiguration().getLocales().get(0).toString();
        String help = getIntent().getExtras().getString("HelpPath");
        String language = null;

        try
        {
            // With folders "en" and "en_US" and locale "en_US", "en" matches first and is kept,
            // then "en_US" replaces it because it contains "_". With locale "en_GB", only "en"
            // matches. If list throws, language stays null.
            String[] helpFiles = getAssets().list("help");
            for (String file: helpFiles)
            {
                if ((!TextUtils.isEmpty(file)) && locale.startsWith(file))
                {
                    if (null == language || file.contains("_"))
                    {
                        language = file;
                    }
                }
            }
        }
        catch (IOException e)
        {
            logger3.logException(e);
        }

        if (TextUtils.isEmpty(language))
        {
            // No matching folder, or a failed asset listing, gives "en_US".
            language = Locale.US.toString();
        }

        String target = "file:///android_asset/help/" + (TextUtils.isEmpty(language) ? "en_US" : language) + "/" + help + ".html";

        WebView webView = findViewById(R.id.help_webview);

        // JavaScript must be on for the javascript: URL run in onPageFinished to take effect.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.loadUrl(target);

        /* allow for webpage navigation to process new links within the webview */
        webView.setWebViewClient(new HelpWebViewClient());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // uses the help menu of HelpNoWebviewActivity
        return super.onCreateOptionsMenu(menu);
    }

    class HelpWebViewClient extends WebViewClient
    {
        @Override
        /*
         * Hide MDM-specific help features on help pages
         */
        public void onPageFinished(WebView view, String url)
        {
            if (nonMdmActivation)
            {
                // Adds a rule at index 1 of the page's first stylesheet, so the page needs at
                // least one stylesheet.
                String javascript = "javascript:var sheet = document.styleSheets[0]; sheet.insertRule('.mdm {display: none;}', 1);";
                view.loadUrl(javascript);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // keep navigation inside this web view
            view.loadUrl(request.getUrl().toString());
            // Returning true tells the web view the load was handled here, so links do not open in
            // another app.
            return true;
        }
    }
}
