/*
 * Handles a deep link by showing a logo layout and waiting for DeepLinkViewModel to fetch app
 * store data. It then opens either the Play Store page or SSAMActivity for the app id taken from
 * the androidId query parameter of the launching intent's data. It finishes once a result arrives,
 * whether or not anything opened.
 */
package com.garrobex.ema.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.applications.SSAMActivity;
import com.garrobex.emalib.util.ManagementModes;
import com.brarovia.mobilefusion.client.R;

import dialogs.DialogHelper;

import logging.ReportLogger;

public class DeepLinkActivity extends BaseActivity {
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * The branches are checked in order: an AfW-managed activation type without the AfW-only flag
     * opens the market URI even when SSAM is available; otherwise an available SSAM opens
     * SSAMActivity with the app id. With AfW-only true and SSAM available the link goes to SSAM;
     * with neither, nothing opens.
     */
    private void handleDeepLink(Bundle deepLink) {
        String appId = extractAppId();
        if (appId == null) {
            logger.log(ReportLogger.errorLevel, getClass(), "Cannot get android application id from deep link");
            finish();
            return;
        }
        boolean isAfwOnly = deepLink.getBoolean("IS_AFW_WITHOUT_GOOGLE_ACCOUNT", false);
        boolean ssamAvailability = deepLink.getBoolean("IS_SSAM_AVAILABLE", false);
        String activationType = deepLink.getString("ACTIVATION_TYPE", null);
        Intent intent;
        if (ManagementModes.isAfwManaged(activationType) && !isAfwOnly) {
            logger.log(ReportLogger.debugLevel, getClass(), "Open Play Market activity");
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
        } else if (ssamAvailability) {
            logger.log(ReportLogger.debugLevel, getClass(), "Open SSAM activity");
            intent = new Intent(this, SSAMActivity.class);
            intent.putExtra("appId", appId);
        } else {
            logger.log(ReportLogger.errorLevel, getClass(), "Cannot resolve AppStore");
            return;
        }
        startActivity(intent);
    }

    /**
     * Finishes after every outcome, including after starting the target activity.
     */
    private void onDeepLinkResult(AsyncResult task) {
        if (task.isSuccessful() && task.getData() != null) {
            Bundle deepLinkBundle = (Bundle) task.getData();
            handleDeepLink(deepLinkBundle);
        } else {
            logger.log(ReportLogger.errorLevel, getClass(), "Failed to handle deep link action");
        }
        finish();
    }

    private String extractAppId() {
        Uri uri = getIntent().getData();
        logger.log(ReportLogger.debugLevel, getClass(), "Deep link: " + uri);
        // A link without data, or without the parameter, yields null, which makes handleDeepLink
        // finish early.
        return uri != null ? uri.getQueryParameter("androidId") : null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bb_logo_layout);
        DialogHelper.initGoodSdk(getApplicationContext(), this);

        // This model is separate from the BaseViewModel used for the activation redirect, and each
        // connects to the service on its own.
        DeepLinkViewModel viewModel = new ViewModelProvider(this).get(DeepLinkViewModel.class);
        viewModel.getDeepLinkLiveData().observe(this, this::onDeepLinkResult);
    }
}
