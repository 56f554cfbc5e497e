package com.garrobex.ema.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brarovia.mobilefusion.client.R;

/**
 * Tells the user that this app version is obsolete and has to be upgraded. Opened from the splash
 * screen and from the obsolete-upgrade notification.
 */
public class ObsoleteUpgradeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText(R.string.obsolete_version_upgrade_notification_text);
        setContentView(message);
    }
}
