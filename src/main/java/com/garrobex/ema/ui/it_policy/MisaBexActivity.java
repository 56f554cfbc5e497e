package com.garrobex.ema.ui.it_policy;

import com.garrobex.ema.ui.NavigationBarActivity;
import com.brarovia.mobilefusion.client.R;

import dialogs.DialogOptions;

/**
 * IT policy screen, the target of the navigation drawer's IT policy item.
 */
public class MisaBexActivity extends NavigationBarActivity {

    @Override
    protected DialogOptions getNavConfig() {
        DialogOptions config = new DialogOptions();
        config.setMessageResId(R.layout.it_policy);
        config.setSubtitle("index");
        config.setTitleResId(R.string.it_policy_title);
        config.setCancelable(true);
        return config;
    }
}
