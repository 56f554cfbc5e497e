/*
 * Receives a device ID in the "goodDeviceId" intent extra and hands it to a DeviceIdViewModel,
 * which sends it to the service once connected. It logs whether that succeeded and finishes on the
 * first result.
 */
package com.garrobex.ema.ui.good;

import android.os.Bundle;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseActivity;
import com.brarovia.mobilefusion.client.R;

import logging.ReportLogger;

public class KnoxInteractionPersonalActivity extends BaseActivity implements Observer<AsyncResult<Void>> {

    private final ReportLogger logger = ReportLogger.getInstance();

    private DeviceIdViewModel createViewModel(String goodDeviceId) {
        // The factory carries the ID into the view model; if an instance already exists for this
        // activity, that instance is returned unchanged.
        return new ViewModelProvider(this, new DeviceIdViewModel.DeviceIdViewModelFactory(getApplication(), goodDeviceId)).get(DeviceIdViewModel.class);
    }

    @Override
    protected boolean isSplashRedirectAllowed() {
        return false;
    }

    @Override
    public void onChanged(AsyncResult<Void> result) {
        if (result.isSuccess()) {
            logger.log(ReportLogger.infoLevel, getClass(), "Successfully sent Good device ID");
        } else {
            logger.log(ReportLogger.errorLevel, getClass(), "Failed to send Good device ID: " + result.getErrorMessage());
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bb_logo_layout);

        // Null when the extra is absent; it is passed on as is.
        String goodDeviceId = getIntent().getStringExtra("goodDeviceId");
        createViewModel(goodDeviceId).getResultLiveData().observe(this, this);
    }
}
