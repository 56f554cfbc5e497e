package com.garrobex.ema.ui.it_policy;

import com.garrobex.ema.ui.NavigationBarActivity;
import com.brarovia.mobilefusion.client.R;

import support.ScreenConfig;

/**
 * IT policy screen, the target of the navigation drawer's IT policy item.
 */
public class MisaBexActivity extends NavigationBarActivity {

    @Override
    protected ScreenConfig getNavConfig() {
        ScreenConfig config = new ScreenConfig();
        config.setMessageResId(R.layout.it_policy);
        config.setHelpPath("index");
        config.setTitleResId(R.string.it_policy_title);
        config.setNavigationEnabled(true);
        return config;
    }
}
