package com.garrobex.ema.ui;

import app.jobs.ActivationJob;

import dialogs.DialogHelper;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brarovia.mobilefusion.client.R;

/**
 * Shows the text from the "OrganizationNotice" intent extra and records the answer in ActivationJob.
 * The result is RESULT_OK on accept and RESULT_CANCELED on a confirmed decline.
 */
public class OrganizationNoticeActivity extends AppCompatActivity {

    /**
     * Enabled from creation and does nothing, so Back cannot dismiss the notice without an answer.
     */
    private final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {

        @Override
        public void handleOnBackPressed() {
            // ignore
        }
    };

    private CountDownTimer timer;

    private void showDeclineDialog(View view) {
        AlertDialog.Builder alertBuilder = DialogHelper.createDefaultDialog(this);
        // Not cancelable, so the user must pick yes or no.
        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(R.string.decline_organization_notice);
        alertBuilder.setNegativeButton(R.string.yes, this::onDeclineConfirmed);
        alertBuilder.setPositiveButton(R.string.no, OrganizationNoticeActivity::onDeclineCancelled);
        alertBuilder.create().show();
    }

    /**
     * Choosing no only closes the confirmation; the notice stays open and ActivationJob is
     * unchanged.
     */
    private static void onDeclineCancelled(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    private void onDeclineConfirmed(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        // A decline also sets orgNoticeAccepted, so a decline counts as an answer.
        ActivationJob.orgNoticeDeclined = true;
        ActivationJob.orgNoticeAccepted = true;
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void onAcceptClicked(View view) {
        ActivationJob.orgNoticeAccepted = true;
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the notice out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        DialogHelper.initGoodSdk(getApplicationContext(), this);

        setContentView(R.layout.organization_notice);

        TextView orgNoticeTitle = findViewById(R.id.org_notice_title_view);
        orgNoticeTitle.setText(R.string.organization_notice_title);
        String notice = getIntent().getStringExtra("OrganizationNotice");
        TextView orgNoticeText = findViewById(R.id.org_notice_text_view);
        orgNoticeText.setText(notice);

        Button acceptButton = findViewById(R.id.button_accept);
        Button declineButton = findViewById(R.id.button_decline);
        getOnBackPressedDispatcher().addCallback(backPressCallback);

        /*
         * Ten minute in milliseconds.
         */
        final int ticks = 10 * 60 * 1000;

        /*
         * Every five seconds.
         */
        final int interval = 5 * 1000;

        /*
         * Timer handling: Finish this activity after the timer finishes.
         */
        timer = new CountDownTimer(ticks, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Do nothing. Just let the timer run.
            }

            @Override
            public void onFinish() {
                finish();
            }
        };

        // Runs 600,000 ms (10 × 60 × 1000) and ticks every 5,000 ms, about 120 ticks. On finish
        // the activity closes without setResult or any ActivationJob flag change, so the caller gets the
        // default RESULT_CANCELED.
        timer.start();
        acceptButton.setOnClickListener(this::onAcceptClicked);
        declineButton.setOnClickListener(this::showDeclineDialog);
    }

    @Override
    protected void onDestroy() {
        // Runs on every way out (accept, confirmed decline or timeout) before the base teardown.
        // A configuration change recreates the notice, and activation goes on waiting for it.
        timer.cancel();
        if (!isChangingConfigurations()) {
            ActivationJob.notifyWaiters();
        }
        super.onDestroy();
    }
}
