/*
 * Shows the privacy policy text bundled as an app asset, reading it line by line into a TextView.
 * If the asset cannot be read, it logs the error and shows a non-cancelable dialog whose OK button
 * closes the activity with RESULT_CANCELED.
 */
package com.garrobex.ema.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brarovia.mobilefusion.client.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import logging.ReportLogger;

import dialogs.DialogHelper;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Reached only from the error dialog, so the caller sees RESULT_CANCELED when the policy could
     * not be shown.
     */
    private void onAcknowledged(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.privacy_policy);
        DialogHelper.initGoodSdk(getApplicationContext(), this);
        TextView titleViewTextView = findViewById(R.id.privacy_policy_textview);
        StringBuilder privacyPolicyTextBuilder = new StringBuilder();
        try {
            // The InputStreamReader has no charset argument, so the asset is decoded with the
            // platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    getAssets().open("privacy/privacyPolicy.txt")));

            String line;

            while ((line = reader.readLine()) != null) {
                // readLine strips each line terminator, so every line is re-ended with '\n'. A
                // final line without a terminator gains one too: "a\nb" becomes "a\nb\n".
                privacyPolicyTextBuilder.append(line).append('\n');
            }
            reader.close();
            titleViewTextView.setText(privacyPolicyTextBuilder);
        } catch (IOException e) {
            logger.log(ReportLogger.errorLevel, getClass(), "Could not open Privacy Policy file: privacy/privacyPolicy.txt");
            logger.logException(e);
            String message = getResources().getString(R.string.ERROR_1002_RESOURCE_NOT_FOUND);
            AlertDialog.Builder alertDialogBuilder = DialogHelper.createDefaultDialog(this);
            String positiveButton = getResources().getString(R.string.ok);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(positiveButton, this::onAcknowledged);
            // The dialog is not cancelable, so Back or an outside tap cannot dismiss it and leave
            // an empty policy screen; OK is its only exit.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.show();
        }
    }
}
