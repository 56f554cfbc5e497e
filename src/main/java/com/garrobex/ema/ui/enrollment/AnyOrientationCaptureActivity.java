package com.garrobex.ema.ui.enrollment;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

import dialogs.DialogHelper;

/**
 * Extension of CaptureActivity that is not tied to a single screen orientation.
 */
public class AnyOrientationCaptureActivity extends CaptureActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the capture activity's own setup, and passes the application context as well
        // as the activity.
        DialogHelper.initGoodSdk(getApplicationContext(), this);
    }
}
