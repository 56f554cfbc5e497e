package com.garrobex.ema.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.jobs.ActivationJob;

import com.brarovia.mobilefusion.client.R;

/**
 * Pause screen shown during activation. Leaving it wakes whatever waits in ActivationJob, whether
 * the user taps Continue or the screen is destroyed.
 */
public class ActivationPauseActivity extends AppCompatActivity {
    private void openSettings(final View v) {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    private void onContinueClicked(final View v) {
        ActivationJob.notifyWaiters();
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pause);

        findViewById(R.id.activation_continue_button).setOnClickListener(this::onContinueClicked);
        findViewById(R.id.activation_open_settings_button).setOnClickListener(this::openSettings);
    }

    @Override
    protected void onDestroy() {
        // Waiters are also notified here, so leaving by back navigation wakes them too. After
        // Continue, they are notified twice. A configuration change recreates the screen instead.
        if (!isChangingConfigurations()) {
            ActivationJob.notifyWaiters();
        }
        super.onDestroy();
    }
}
