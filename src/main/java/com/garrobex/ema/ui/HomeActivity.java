package com.garrobex.ema.ui;

import androidx.lifecycle.ViewModelProvider;

import com.brarovia.mobilefusion.client.R;

import dialogs.DialogOptions;

/**
 * The home screen: the splash screen opens it once the device is activated, the navigation drawer's home
 * item and HomeStateViewModel.onUnmanageExitRequired return to it. Like the two-factor home screen it is a
 * navigation screen: its layout holds the drawer, and its menu opens help and about. Like every BaseActivity
 * it goes back to the splash screen when the activation state is no longer ACTIVATED.
 */
public class HomeActivity extends NavigationBarActivity {

    @Override
    protected DialogOptions getNavConfig() {
        DialogOptions navConfig = new DialogOptions();
        navConfig.setMessageResId(R.layout.home_activity);
        navConfig.setSubtitle("index");
        navConfig.setTitleResId(R.string.app_name);
        navConfig.setCancelable(false);
        return navConfig;
    }

    @Override
    protected HomeStateViewModel obtainViewModel() {
        return new ViewModelProvider(this).get(HomeStateViewModel.class);
    }
}
