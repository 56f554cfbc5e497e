package com.garrobex.ema.ui;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.brarovia.mobilefusion.client.R;

/**
 * The home screen: the splash screen opens it once the device is activated, the navigation drawer's home
 * item and HomeStateViewModel.onUnmanageExitRequired return to it. Like every BaseActivity it goes back to the splash
 * screen when the activation state is no longer ACTIVATED.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
    }

    @Override
    protected BaseViewModel obtainViewModel() {
        return new ViewModelProvider(this).get(HomeStateViewModel.class);
    }
}
