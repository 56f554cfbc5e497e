/*
 * Starts the one activity that resolves the cross-profile provisioning action, passing it this
 * activity's extras, and broadcasts the outcome as "ACTION.SET_GOOGLE_ACCOUNT_RESULT_AND_RESUME".
 * The launch happens at once when "shouldProceedWithoutPrompting" is set on a fresh start, and
 * otherwise on a button press. The result arrives through an Activity Result launcher; a result
 * without data causes up to two relaunches. resultIntent collects error or result extras, and
 * sendResultBroadcast merges them into the broadcast. Pressing back broadcasts a cancellation
 * before leaving.
 */
package com.garrobex.ema.ui.pfw;

import util.PlatformCompat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.brarovia.mobilefusion.client.R;

import androidx.activity.result.contract.ActivityResultContracts;

import broadcast.BroadcastRegistrar;

import java.util.List;

import dialogs.ActivityHelper;
import logging.ReportLogger;

/**
 * Starts the provisioning activity inside the KNOX container and broadcasts its result.
 */
public class PfwProvisioningPersonalActivity extends AppCompatActivity {

    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Counts relaunches after a result with no data; it is capped at 2, so the container activity
     * runs at most three times.
     */
    private int retryCount = 0;
    /**
     * Becomes true only when the container returns RESULT_OK with data, so every error broadcast
     * carries false.
     */
    private boolean googleAccountResult = false;
    /**
     * Its extras are merged into the broadcast; it is replaced by the container's data intent when
     * one arrives.
     */
    private Intent resultIntent = new Intent();

    /**
     * Enabled from the start, so every back press first broadcasts a cancellation.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onActivationCancelled();
        }
    };

    /**
     * Registered in a field initializer, so it exists before the activity is started, as the
     * Activity Result API requires.
     */
    ActivityResultLauncher<Intent> provisioningLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onContainerResult
    );

    /**
     * For example, activities named a and b give "More than one activity can resolve cross-profile
     * intent: a; b; ".
     */
    private String buildMultipleActivitiesMessage(List<ResolveInfo> activities) {
        StringBuilder message = new StringBuilder(
                "More than one activity can resolve cross-profile intent: "
        );
        for (ResolveInfo info : activities) {
            message.append(info.activityInfo.name).append("; ");
        }
        return message.toString();
    }

    private void launchContainerActivity() {
        Intent intent = new Intent("com.garrobex.START_PROVISIONING_ACTIVITY_IN_KNOX");
        List<ResolveInfo> activities;
        // From Android 13 the ResolveInfoFlags overload is used; older releases go through
        // PlatformCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activities = getPackageManager().queryIntentActivities(
                    intent,
                    PackageManager.ResolveInfoFlags.of(0)
            );
        } else {
            activities = PlatformCompat.queryIntentActivities(getPackageManager(), intent, 0);
        }
        // With no matching activity, or several for the system to choose from, an error is
        // broadcast instead and nothing is launched.
        if (activities.size() != 1) {
            resultIntent.putExtra("errorMessageKey", activities.isEmpty()
                    ? "No activity can resolve cross-profile intent" : buildMultipleActivitiesMessage(activities));
            sendResultBroadcast();
            finish();
        } else {
            // The container activity receives the same extras that started this activity.
            intent.putExtras(getIntent().getExtras());
            provisioningLauncher.launch(intent);
            logger.log(ReportLogger.infoLevel, this.getClass(), "Successfully started activity inside KNOX container");
        }
    }

    private void sendResultBroadcast() {
        Intent provisionDone = new Intent("ACTION.SET_GOOGLE_ACCOUNT_RESULT_AND_RESUME");
        provisionDone.putExtra("googleAccountResultKey", googleAccountResult);
        // Copies every extra of resultIntent, whether an error message or the keys returned by the
        // container.
        provisionDone.putExtras(resultIntent);
        BroadcastRegistrar.getInstance(getApplicationContext()).sendBroadcast(provisionDone);
    }

    private void onContainerResult(ActivityResult result) {
        // Data can be null, for example when the container activity closes without setting a
        // result intent.
        if (result.getData() != null) {
            googleAccountResult = result.getResultCode() == RESULT_OK;
            resultIntent = result.getData();//resultIntent is not null as we check it above
        } else if (retryCount < 2) {
            retryCount++;
            // Returning here skips the broadcast, so only the final attempt reports a result.
            launchContainerActivity();
            return;
        } else {
            // Reached on the third result with no data, after retryCount has reached 2.
            resultIntent.putExtra("errorMessageKey", "Empty response from container side activity. Managed profile could not be provisioned.");
        }
        sendResultBroadcast();
        finish();
    }

    private void onContinueClicked(View view) {
        launchContainerActivity();
    }

    public void onActivationCancelled() {
        resultIntent.putExtra("errorMessageKey", "Activation was cancelled by the user");
        sendResultBroadcast();
        // Disabling the callback before dispatching again lets the default back handling close the
        // activity instead of calling this method again.
        backPressedCallback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfw_provisioning_personal);
        ActivityHelper.setActivityTitle(this, R.string.pfw_unlock_knox_container_title);
        ActivityHelper.hideHomeButton(this);
        getOnBackPressedDispatcher().addCallback(backPressedCallback);

        // Launches automatically only on a fresh start; after recreation the button is wired
        // instead, so a relaunch needs a tap.
        if (savedInstanceState == null && getIntent().getBooleanExtra("shouldProceedWithoutPrompting", false)) {
            launchContainerActivity();
        } else {
            Button continueBtn = findViewById(R.id.pfw_continue_with_unlocking_knox_button);
            continueBtn.setOnClickListener(this::onContinueClicked);
        }
    }
}
