/*
 * Builds the settings screen. After the layout and the secure-screen setup, it gives the action
 * bar an Up arrow. It then wires each settings row found in the layout to a GD SDK screen, an
 * analytics call or an Intune help screen, and hides rows whose feature is unavailable. Each row
 * is looked up by id and skipped when absent, so a layout may leave rows out. The GD actions log
 * their boolean outcome.
 */
package com.garrobex.ema.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import analytics.AnalyticsManager;
import com.garrobex.intunedeviceinfolib.DeviceInfoManager;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.error.GDNotAuthorizedError;
import com.solmetro.gd.log.GDLogManager;
import com.brarovia.mobilefusion.client.R;

import auth.AuthInitStatus;

import kotlin.Unit;

import logging.ReportLogger;

import dialogs.DialogHelper;

public class SettingsActivity extends BaseActivity {

    private final ReportLogger logger = ReportLogger.getInstance();

    private void setupListeners() {
        LinearLayout changePassword = findViewById(R.id.change_password);
        if (changePassword != null) {
            changePassword.setOnClickListener(this::changeGdPassword);
        }

        LinearLayout fingerprintSettings = findViewById(R.id.setup_fingerprint);
        // A row that is present is hidden when fingerprint authentication is unsupported;
        // otherwise it gets a click listener. A missing row takes neither branch.
        if (fingerprintSettings != null && !(GDAndroid.getInstance().supportsFingerprintAuthentication())) {
            fingerprintSettings.setVisibility(View.GONE);
        } else if (fingerprintSettings != null) {
            fingerprintSettings.setOnClickListener(this::openFingerprintSettings);
        }
        LinearLayout uploadLogs = findViewById(R.id.upload_logs);
        if (uploadLogs != null) {
            uploadLogs.setOnClickListener(this::uploadGdLogs);
        }

        View bisSettings = findViewById(R.id.bis_settings_text);
        View bissSeparator = findViewById(R.id.bis_settings_separator);
        // The listener is attached before the visibility check, so a hidden row still holds it.
        // The separator is looked up here but changed only when analytics is disabled.
        if (bisSettings != null) {
            bisSettings.setOnClickListener(SettingsActivity::openBisSettings);
            if (!AnalyticsManager.isEnabled()) {
                bisSettings.setVisibility(View.GONE);
                bissSeparator.setVisibility(View.GONE);
            }
        }

        View conditionalAccessSetting = findViewById(R.id.conditional_access_text);
        View conditionalAccessSeparator = findViewById(R.id.conditional_access_separator);
        // Both the row and its separator must be found for this block to run; if either is
        // missing, the row keeps its layout default state.
        if (conditionalAccessSetting != null && conditionalAccessSeparator != null) {
            DeviceInfoManager deviceInfoManager = DeviceInfoManager.Companion.getInstance();

            conditionalAccessSetting.setOnClickListener(v -> launchConditionalAccess(deviceInfoManager, v));
            // Availability is read once, during onCreate, so the row stays hidden for the life of
            // this activity even if device info becomes available later.
            boolean available = deviceInfoManager.isDeviceInfoAvailable();
            logger.log(ReportLogger.debugLevel, getClass(), "intune available " + available);

            if (!available) {
                conditionalAccessSetting.setVisibility(View.GONE);
                conditionalAccessSeparator.setVisibility(View.GONE);
            }
        }
    }

    private void launchConditionalAccess(DeviceInfoManager deviceInfoManager, View v) {
        deviceInfoManager.showHelpScreen(this::onMsalResult);
    }

    private void applySecureScreen() {
        DialogHelper.initGoodSdk(getApplicationContext(), this);
    }

    private void setupActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.settings_title);
            ab.setDisplayShowHomeEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Returns null for the Kotlin Unit return type; the callback only logs the AuthInitStatus it
     * receives.
     */
    private Unit onMsalResult(AuthInitStatus result) {
        logger.log(ReportLogger.debugLevel, getClass(), "msal on demand callback received - result = " + result);
        return null;
    }

    private static void openBisSettings(View v) {
        AnalyticsManager.shutdown();
    }

    private void uploadGdLogs(View v) {
        // result stays false when the SDK throws GDNotAuthorizedError, so the final log line
        // reports false both for a refused attempt and for an unauthorized one.
        boolean result = false;
        try {
            result = GDLogManager.getInstance().openLogUploadUI();
        } catch (GDNotAuthorizedError gdNotAuthorizedError) {
            logger.log(ReportLogger.infoLevel, getClass(), "Not GDAuthorized, unable to upload GD logs.");
        }
        logger.log(ReportLogger.infoLevel, getClass(), "GD upload logs - result = " + result);
    }

    private void openFingerprintSettings(View v) {
        boolean result = false;
        try {
            result = GDAndroid.getInstance().openFingerprintSettingsUI();
        } catch (GDNotAuthorizedError gdNotAuthorizedError) {
            logger.log(ReportLogger.infoLevel, getClass(), "Not GDAuthorized, unable to open fingerprint settings.");
        }
        logger.log(ReportLogger.infoLevel, getClass(), "GD fingerprint settings - result = " + result);
    }

    private void changeGdPassword(View v) {
        boolean result = false;
        try {
            result = GDAndroid.getInstance().openChangePasswordUI();
        } catch (GDNotAuthorizedError gdNotAuthorizedError) {
            logger.log(ReportLogger.infoLevel, getClass(), "Not GDAuthorized, unable to change GD password.");
        }
        logger.log(ReportLogger.infoLevel, getClass(), "GD password change - result = " + result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // Secure-screen setup runs after setContentView. setupListeners runs last because it looks
        // up views in the inflated layout.
        applySecureScreen();
        setupActionBar();
        setupListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in setupActionBar arrives as android.R.id.home and just finishes
        // this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
